package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.PlayerHandle
import net.ralvimex.scorpioplayer2027.engine.SppeEngine

/**
 * Background open/play step. Runs `SppeEngine.open` on Dispatchers.IO because it
 * can block; reports each outcome to the [PlayerHandle] latch so the agent
 * worker never races ahead of a known result.
 */
internal class OpenEffect(
    private val engine: SppeEngine,
    private val handle: PlayerHandle,
    private val url: String,
    private val openError: MutableState<String>,
    private val playing: MutableState<Boolean>,
    private val backend: MutableState<String>,
    private val duration: MutableState<Double>,
) {
    /**
     * Every branch counts down openDone, so a worker waiting on the latch always wakes with openRc
     * set.
     */
    suspend fun run() {
        // Clear the previous attempt's message so a successful retry shows no stale error.
        openError.value = ""
        val rc = withContext(Dispatchers.IO) { engine.open(url) }
        if (rc != 0) {
            openError.value = "open returned " + rc + (engine.lastError()?.let { ": $it" } ?: "")
            // Fill openError and openRc before the count-down, because the waiter reads them as
            // soon as its wait returns.
            handle.openError = openError.value
            handle.openRc = rc
            handle.openDone.countDown()
            AgentHub.log("error", "player", "open " + url + " -> " + openError.value)
        } else if (handle.closed) {
            // Disposed while this open was still in flight: don't play or clobber
            // openError; resolve the latch with the real open rc so the agent
            // worker doesn't wait for nothing.
            handle.openRc = rc
            handle.openDone.countDown()
        } else {
            engine.play()
            playing.value = true
            handle.playing = true
            engine.startPumping()
            // A null backend name is shown as an empty string.
            backend.value = engine.backendName() ?: ""
            duration.value = engine.durationSeconds()
            // Set before the count-down, for the same reason as on the error path.
            handle.openRc = 0
            handle.openDone.countDown()
            AgentHub.log("info", "player",
                "open " + url + " -> ok backend=" + backend.value + " duration=" + "%.1f".format(duration.value) + " s")
        }
    }
}
