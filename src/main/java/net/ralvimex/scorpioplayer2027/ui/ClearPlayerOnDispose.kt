package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.DisposableEffectResult
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.PlayerHandle

/** Clears AgentHub.player when this player leaves composition, if it is still
 *  the registered one. */
class ClearPlayerOnDispose(private val handle: PlayerHandle) : DisposableEffectResult {
    override fun dispose() {
        // Identity check: if a newer player has registered its own handle, leave that one in
        // place.
        if (AgentHub.player === handle) AgentHub.player = null
    }
}
