package net.ralvimex.scorpioplayer2027.agent

import android.view.SurfaceView
import java.util.concurrent.CountDownLatch
import net.ralvimex.scorpioplayer2027.engine.SppeEngine

/** The player on screen as the agent sees it; engine calls go under [lock]. */
class PlayerHandle(val engine: SppeEngine, val url: String, val title: String, val nonce: Long) {
    val lock = Any()
    @Volatile var closed = false
    /** null while the open is in flight. */
    @Volatile var openRc: Int? = null
    @Volatile var openError = ""
    val openDone = CountDownLatch(1)
    @Volatile var playing = false
    @Volatile var rate = 1.0
    @Volatile var surfaceView: SurfaceView? = null
    /** UI hooks set by the player screen. */
    @Volatile var uiPlaying: (Boolean) -> Unit = {}
    @Volatile var uiPosition: (Double) -> Unit = {}
    @Volatile var close: () -> Unit = {}
}
