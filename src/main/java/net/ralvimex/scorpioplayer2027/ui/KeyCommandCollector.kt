/*
 * Turns remote-key command strings from a flow into engine calls, and copies each result into the
 * shared playing and position states. Unrecognised strings are ignored.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import kotlin.math.max
import kotlinx.coroutines.flow.FlowCollector
import net.ralvimex.scorpioplayer2027.engine.SppeEngine

/**
 * Remote-key command collector: left/right (and rewind/fast_forward) seek
 * back/forward 10 s, play/pause/confirm toggle, back/stop leave the player.
 */
internal class KeyCommandCollector(
    private val engine: SppeEngine,
    private val onBack: () -> Unit,
    private val playing: MutableState<Boolean>,
    private val position: MutableState<Double>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        when (value) {
            "play" -> {
                engine.play()
                playing.value = true
            }
            "pause" -> {
                engine.pause()
                playing.value = false
            }
            "confirm", "play_pause" ->
                if (playing.value) {
                    // The toggle reads the playing state, not the engine, so every other play or
                    // pause path must keep that state in sync.
                    engine.pause()
                    playing.value = false
                } else {
                    engine.play()
                    playing.value = true
                }
            "nav_left", "rewind" -> {
                // Rewinding clamps at zero: from 4.0 s the target is 0.0, not -6.0.
                engine.seekTo(max(0.0, position.value - 10.0))
                // Position is read back from the engine after the seek instead of assuming the
                // requested target.
                position.value = engine.lastSeekLandedSeconds()
            }
            "nav_right", "fast_forward" -> {
                // Forward seeks are not clamped to the duration here.
                engine.seekTo(position.value + 10.0)
                position.value = engine.lastSeekLandedSeconds()
            }
            "back", "stop" -> onBack()
        }
    }
}
