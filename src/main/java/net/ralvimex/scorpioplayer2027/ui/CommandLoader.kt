package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import net.ralvimex.scorpioplayer2027.engine.Remote
import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

/** Fills the command list with the commands the remote engine knows. */
fun loadCommands(commands: MutableState<List<RemoteCommand>>) {
    // Whole-list assignment, so readers of this state recompose with the new list.
    commands.value = Remote.commands()
}
