/*
 * Builds a Compose remote-control screen with a pairing form on top and a grid of command tiles
 * below. When the screen first enters composition, commands are loaded once on the IO dispatcher
 * into commandsState, and paired is read again after that load. The form saves host, port, secret
 * and code to Prefs, then registers through Remote. Several values are kept as state holders and
 * handed whole to RemoteCommandItem, so each tile reads the current host, port and pairing and can
 * set the status banner. The grid shows a quick subset until the user toggles to all commands.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.engine.Remote
import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

import org.json.JSONObject

@Composable
fun RemoteScreen() {
    val ctx = LocalContext.current
    // The holder is kept next to its delegate so loadCommands can assign to it from the IO
    // coroutine; the holders for paired, host, port and status below are kept for the same reason,
    // so RemoteCommandItem can use them.
    val commandsState = remember { mutableStateOf<List<RemoteCommand>>(emptyList()) }; val commands by commandsState
    val pairedState = remember { mutableStateOf(Remote.keyRegistered()) }; var paired by pairedState
    val hostState = remember { mutableStateOf(Prefs.remoteHost(ctx)) }; var host by hostState
    val portState = remember { mutableStateOf(Prefs.remotePort(ctx).toString()) }; var port by portState
    var secret by remember { mutableStateOf(Prefs.remoteSecret(ctx)) }
    var code by remember { mutableStateOf(Prefs.remoteCode(ctx)) }
    val statusState = remember { mutableStateOf("") }; var status by statusState
    var showAll by remember { mutableStateOf(false) }
    // Holds the JSON returned by Remote.beginPairing; while it is null the pair-a-player panel
    // below is not drawn.
    var myPairing by remember { mutableStateOf<JSONObject?>(null) }

    // Keyed on Unit, so it runs once per entry into composition; paired is re-read after the load,
    // replacing the value captured when its state was first remembered.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { loadCommands(commandsState) }
        paired = Remote.keyRegistered()
    }

    // Names matched exactly against RemoteCommand.name to pick the default tiles.
    val quick = listOf("TogglePlayPause", "Play", "Pause", "Stop", "FastForward",
                       "Rewind", "VolumeUp", "VolumeDown", "Mute")
    // If commands has 20 entries and three are named in quick, only those three are shown; if none
    // match, ifEmpty falls back to the first 9, and an empty list stays empty.
    val shown = if (showAll) commands
                else commands.filter { it.name in quick }.ifEmpty { commands.take(9) }

    Column(Modifier.fillMaxSize()) {
        // ── pairing header ─────────────────────────────────────────────────
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("REMOTE", color = Ink.accent, style = MaterialTheme.typography.labelSmall)
            Text(if (paired) "Paired · sending to $host:$port"
                 else "Not paired — paste the secret from the player's QR",
                 color = if (paired) Ink.ok else Ink.textDim,
                 style = MaterialTheme.typography.bodySmall,
                 modifier = Modifier.padding(top = 2.dp))
        }
        // Shown only while not paired, so a successful pair hides the form and any pairing panel
        // together.
        if (!paired) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(host, { host = it }, label = { Text("host") },
                    singleLine = true, modifier = Modifier.weight(1.6f))
                // Only digits are kept, so typing "33a9" leaves "339".
                OutlinedTextField(port, { port = it.filter { c -> c.isDigit() } },
                    label = { Text("port") }, singleLine = true, modifier = Modifier.weight(0.9f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }
            OutlinedTextField(secret, { secret = it }, label = { Text("secret (base64)") },
                singleLine = true, modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp))
            // Digits only, capped at six: pasting "12-34567" leaves "123456".
            OutlinedTextField(code, { code = it.filter { c -> c.isDigit() }.take(6) },
                label = { Text("pairing code") }, singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Button({
                    // Fields are saved before registering, so they persist even when registration
                    // fails; an empty port, or one too long for an Int, is stored as 3399 while
                    // the field keeps its text.
                    Prefs.setRemoteHost(ctx, host); Prefs.setRemotePort(ctx, port.toIntOrNull() ?: 3399)
                    Prefs.setRemoteSecret(ctx, secret); Prefs.setRemoteCode(ctx, code)
                    val rc = Remote.registerAsPhone(secret)
                    // Success needs both a zero return code and Remote.keyRegistered() reporting
                    // true afterwards.
                    paired = (rc == 0) && Remote.keyRegistered()
                    status = if (paired) "key registered (sender_id 2)"
                             else "register failed: rc=$rc ${Remote.lastError}"
                }, colors = ButtonDefaults.buttonColors(containerColor = Ink.accent, contentColor = Ink.background)) { Text("Pair with this secret") }
                // An empty host field is replaced by "android-phone" before being passed to
                // beginPairing.
                TextButton({ myPairing = Remote.beginPairing(host.ifEmpty { "android-phone" }) }) { Text("make this a player…") }
            }
            // pair-a-player code shown on this device
            myPairing?.let { p ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Ink.panel).padding(12.dp)) {
                    Text("Show this on this device", color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
                    // optString with an empty default shows blank text instead of throwing when
                    // the pairing JSON lacks a key.
                    Text(p.optString("code", ""), color = Ink.accent,
                        style = MaterialTheme.typography.titleLarge, fontFamily = FontFamily.Monospace)
                    Text(p.optString("secret_b64", ""), color = Ink.textDim,
                        style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
        // The second argument is true when the text contains "fail", which the register-failure
        // message above always does.
        if (status.isNotEmpty()) Banner(status, status.contains("fail"))

        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Counts every loaded command, not only the tiles currently shown.
            Text("${commands.size} commands from sprc_",
                color = Ink.textDim, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            TextButton({ showAll = !showAll }) { Text(if (showAll) "quick" else "show all", color = Ink.accent) }
        }

        // Adaptive columns fit as many tiles at least 108dp wide as the screen width allows.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(108.dp),
            contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            // Keying by id keeps each tile with its command when the list
            // switches between quick and all.
            items(shown.size, key = ItemKeyAt({ it.id }, shown)) { i ->
                RemoteCommandItem(shown, pairedState, portState, hostState, statusState)(this, i)
            }
        }
    }
}
