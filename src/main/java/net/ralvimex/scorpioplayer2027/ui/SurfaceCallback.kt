package net.ralvimex.scorpioplayer2027.ui

import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState
import net.ralvimex.scorpioplayer2027.engine.SppeEngine

/** SurfaceHolder callback that hands the player surface to the engine and
 *  tracks whether it is ready. */
class SurfaceCallback(
    private val engine: SppeEngine,
    private val surfaceReady: MutableState<Boolean>,
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        engine.setSurface(holder.surface)
    }

    /**
     * The surface is handed over again on every change, but readiness waits for a non-zero width
     * and height.
     */
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        engine.setSurface(holder.surface)
        if (width > 0 && height > 0) surfaceReady.value = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Mark the surface not ready first, so the state never says ready while the engine has no
        // surface.
        surfaceReady.value = false
        // Stop the engine from posting frames to the destroyed Surface.
        engine.setSurface(null)
    }
}
