/*
 * Renders a settings panel that shows the live state of the agent server and lets the user change
 * its options. AgentPanel polls AgentControl every 1.5 seconds, collects its status flow, and
 * builds a list of rows whose actions save a setting and then reapply the server configuration.
 * The row count goes out through onRows, and an index-based action goes out through actRef, so a
 * caller can move focus and trigger rows by index. StatusCard turns each AgentStatus snapshot into
 * full URLs, counters, errors and any pending pairing code.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.agent.AgentStatus

/** REST server + MCP endpoint + pairing controls. */
@Composable
fun AgentPanel(focus: Int = -1, tv: Boolean = false, onRows: (Int) -> Unit = {}, actRef: ((Int) -> Unit) -> Unit = {}) {
    val ctx = LocalContext.current
    val st by AgentControl.status.collectAsState()
    // The switch values are read straight from AgentControl getters rather than from Compose
    // state, so bumping this counter is what makes them re-read.
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, the loop runs once per entry into composition and stops when the panel
    // leaves. Each pass refreshes the status, waits 1500 ms, then bumps tick.
    LaunchedEffect(Unit) { while (true) { AgentControl.refresh(ctx); delay(1500); tick.intValue++ } }
    // Reading the tick makes this composable recompose whenever it changes.
    @Suppress("UNUSED_EXPRESSION") tick.intValue

    // Saves first, then applies so the server picks up the new value, then bumps tick so the
    // switches update immediately instead of waiting up to 1.5 s for the poll.
    fun restart(block: () -> Unit) {
        block(); AgentControl.apply(ctx); tick.intValue++
    }

    // Read once per composition and shared by the LAN row and the token row.
    val lan = AgentControl.allowLan(ctx)
    val rows = listOf(
        AgentRow("REST server", "HTTP control API at /api/v1", AgentControl.enabled(ctx)) {
            restart { AgentControl.save(ctx, enabled = !AgentControl.enabled(ctx)) }
        },
        AgentRow("MCP endpoint", "Streamable HTTP JSON-RPC at POST /mcp", AgentControl.mcp(ctx)) {
            restart { AgentControl.save(ctx, mcp = !AgentControl.mcp(ctx)) }
        },
        AgentRow("Read-only", "inspect + capture only; every mutation answers 403", AgentControl.readOnly(ctx)) {
            restart { AgentControl.save(ctx, readOnly = !AgentControl.readOnly(ctx)) }
        },
        AgentRow("Allow LAN", "bind 0.0.0.0 — always requires a paired token", lan) {
            // Flips the bind address according to the stored value: loopback becomes all
            // interfaces, and anything else becomes loopback.
            restart { AgentControl.save(ctx, bind = if (AgentControl.allowLan(ctx)) "127.0.0.1" else "0.0.0.0") }
        },
        AgentRow("Require token on this device", if (lan) "forced on while LAN is allowed"
        else "other apps can reach 127.0.0.1 — keep this on", AgentControl.auth(ctx) || lan) {
            // While LAN is allowed, the switch shows on (auth || lan) and a tap does nothing,
            // because the stored auth flag is left untouched.
            if (!lan)
                restart { AgentControl.save(ctx, auth = !AgentControl.auth(ctx)) }
        },
        AgentRow("Generate 6-digit pairing code", "valid 5 minutes · POST /api/v1/pair/verify {\"code\":…}", null) {
            AgentControl.pair(ctx)
        },
        AgentRow("Revoke all tokens", "every paired agent must pair again", null) { AgentControl.revoke(ctx) },
    )
    // Keyed on the size, this reports the count only when it changes; the list always has seven
    // rows.
    LaunchedEffect(rows.size) { onRows(rows.size) }
    // Runs on every recomposition and hands over a lambda bound to the current rows. An
    // out-of-range index gives null and does nothing.
    actRef { i -> rows.getOrNull(i)?.act?.invoke() }

    // The TV scale multiplies the text sizes, for example a 15 sp label becomes 18.75 sp.
    val s = if (tv) 1.25f else 1f
    Column(verticalArrangement = Arrangement.spacedBy(if (tv) 6.dp else 2.dp)) {
        StatusCard(st, tv)
        rows.forEachIndexed { idx, r ->
            val f = idx == focus
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(if (f) Ink.panelHigh else if (tv) Ink.panel else Color.Transparent)
                .border(if (f) 3.dp else 0.dp, if (f) Ink.accent else Color.Transparent, RoundedCornerShape(8.dp))
                .clickable { r.act() }.padding(horizontal = 16.dp, vertical = if (tv) 10.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(r.label, color = if (r.toggle == null) Ink.accent else Ink.text, fontSize = (15 * s).sp)
                    Text(r.sub, color = Ink.textDim, fontSize = (12 * s).sp)
                }
                // The new checked value is ignored. act toggles by re-reading the stored setting.
                r.toggle?.let { Switch(it, { r.act() }, colors = SwitchDefaults.colors(checkedTrackColor = Ink.accent)) }
            }
        }
    }
}

/**
 * Draws the status card from one AgentStatus snapshot, with a green-bordered running view and a
 * stopped view. Errors and the pairing code appear in either state.
 */
@Composable
private fun StatusCard(st: AgentStatus, tv: Boolean) {
    val s = if (tv) 1.25f else 1f
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(10.dp)).background(Ink.panel)
        .border(1.dp, if (st.running) Ink.ok else Ink.line, RoundedCornerShape(10.dp))
        .padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(if (st.running) "● RUNNING  spctl_ on ${st.bind}:${st.port}" else "○ STOPPED",
            color = if (st.running) Ink.ok else Ink.textDim, fontSize = (14 * s).sp,
            fontWeight = FontWeight.Bold)
        if (st.running) {
            // Show an address the user can actually paste into a client: the real
            // LAN IP when we bound it, loopback otherwise.
            val host = if (st.bind == "0.0.0.0" && st.lanAddress.isNotEmpty())
                st.lanAddress else "127.0.0.1"
            // Full URLs, not bare paths.
            Text("REST  http://$host:${st.port}/api/v1", color = Ink.text,
                fontSize = (13 * s).sp, fontFamily = FontFamily.Monospace)
            // When MCP is off, the card shows what a request to /mcp gets instead of a URL.
            Text(if (st.mcp) "MCP   http://$host:${st.port}/mcp" else "MCP   off (POST /mcp → 404)",
                color = if (st.mcp) Ink.text else Ink.textDim,
                fontSize = (13 * s).sp, fontFamily = FontFamily.Monospace)
            Text("${if (st.auth) "Bearer token required" else "no token (loopback)"}" +
                    " · ${st.activeTokens} paired · ${if (st.readOnly) "READ-ONLY" else "full control"}" +
                    " · ${st.requestsTotal} requests",
                color = Ink.textDim, fontSize = (12 * s).sp)
            // The port-forward hint appears only when the server is not bound to all interfaces.
            if (st.bind != "0.0.0.0") Text(
                "emulator/USB: adb forward tcp:${st.port} tcp:${st.port}",
                color = Ink.textDim, fontSize = (11 * s).sp, fontFamily = FontFamily.Monospace)
        }
        if (st.error.isNotEmpty())
            Text(st.error, color = Ink.danger, fontSize = (12 * s).sp)
        if (st.pairCode.isNotEmpty()) {
            Text("PAIRING CODE", color = Ink.accent, fontSize = (12 * s).sp,
                modifier = Modifier.padding(top = 6.dp))
            // Groups the code in threes, for example "123456" becomes "123 456".
            Text(st.pairCode.chunked(3).joinToString(" "), color = Ink.text,
                fontSize = (if (tv) 56 else 40).sp, fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace)
            Text("POST /api/v1/pair/verify {\"code\":\"${st.pairCode}\"} → Bearer token",
                color = Ink.textDim, fontSize = (11 * s).sp, fontFamily = FontFamily.Monospace)
        }
    }
}

@Composable
internal fun AgentSettingsTitle() = SectionTitle("AI agent & remote control (REST / MCP)")

/**
 * Uses every default: no focused row, phone sizing, and no-op callbacks.
 */
@Composable
internal fun AgentSettingsPanel() = AgentPanel()
