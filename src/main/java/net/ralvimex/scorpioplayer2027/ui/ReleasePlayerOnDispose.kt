package net.ralvimex.scorpioplayer2027.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.PlayerHandle
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.SppeEngine

/** Saves the playback progress, then releases native SPPE resources under the
 *  handle lock and marks the handle closed, so OpenEffect sees the disposal. */
class ReleasePlayerOnDispose(
    private val engine: SppeEngine,
    private val context: Context,
    private val url: String,
    private val handle: PlayerHandle,
) : DisposableEffectResult {
    override fun dispose() {
        // Persist the resume point before the engine stops.
        val liveClock = engine.clockSeconds()
        val liveDuration = engine.durationSeconds()
        // Progress is saved only when both clock and duration are positive. A zero in either
        // writes nothing.
        if (liveDuration > 0.0 && liveClock > 0.0) {
            ShellState.findIdByUrl(context, url)?.let { itemId ->
                ShellState.recordProgress(context, itemId, liveClock, liveDuration)
            }
        }
        // Set closed and close the engine inside one lock, so lock holders never see a closed
        // engine with closed still false.
        synchronized(handle.lock) {
            handle.closed = true
            engine.close()
        }
        // Wake any waiter even if the open never finished.
        handle.openDone.countDown()
        AgentHub.log("info", "player", "closed " + url)
    }
}
