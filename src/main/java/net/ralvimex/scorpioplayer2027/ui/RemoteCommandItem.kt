/*
 * Draws one lazy grid cell for the command at a given index: a rounded panel with the command
 * name, dimmed and unclickable while paired is false. A click passes the name, host and port to
 * Remote.send and writes the outcome into status. Host and port are read at click time, so edits
 * to them apply to the next click.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.ralvimex.scorpioplayer2027.engine.Remote
import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

/** One command cell — clickable, camel-split label.
 *  Sends the command through Remote.send() and reports the result in the
 *  status line. Disabled until a target is paired. */
internal class RemoteCommandItem(
    private val items: List<RemoteCommand>,
    private val paired: MutableState<Boolean>,
    private val port: MutableState<String>,
    private val host: MutableState<String>,
    private val status: MutableState<String>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val c = items[index]
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Ink.panel)
                .padding(horizontal = 8.dp, vertical = 14.dp)
                .clickable(enabled = paired.value) {
                    // A port that is not a whole number, such as an empty field, falls back to
                    // 3399.
                    val p = port.value.toIntOrNull() ?: 3399
                    val sent = Remote.send(c.name, host.value, p)
                    // A positive count counts as success; zero or a negative value is reported as
                    // failure, together with Remote.lastError.
                    status.value = if (sent > 0) "${c.name} → ${host.value}:$p ($sent datagram(s))"
                                   else "${c.name} failed: $sent ${Remote.lastError}"
                },
            contentAlignment = Alignment.Center,
        ) {
            // The regex puts a space between each lowercase letter and a following capital, so
            // "VolumeUp" shows as "Volume Up".
            Text(
                Regex("([a-z])([A-Z])").replace(c.name, "$1 $2"),
                color = if (paired.value) Ink.text else Ink.textDim,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2, softWrap = false, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
