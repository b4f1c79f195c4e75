package net.ralvimex.scorpioplayer2027.tv

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withContext
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.AgentNav
import net.ralvimex.scorpioplayer2027.engine.FocusNode
import net.ralvimex.scorpioplayer2027.engine.HomeRow
import net.ralvimex.scorpioplayer2027.engine.TvFocus
import net.ralvimex.scorpioplayer2027.engine.TvRemoteReceiver
import net.ralvimex.scorpioplayer2027.ui.AgentPanel
import net.ralvimex.scorpioplayer2027.ui.Ink
import net.ralvimex.scorpioplayer2027.ui.PlayerScreen
import org.json.JSONObject

/** UDP port the TV remote receiver listens on. */
private const val REMOTE_PORT = 3399

/** Leanback launcher activity: remote keys become engine action names through
 *  [TvFocus.actionFor] and reach [TvShell] on one actions flow. */
class TvActivity : ComponentActivity() {
    private val actions = MutableSharedFlow<String>(extraBufferCapacity = 16)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AgentHub.activity = this
        if (AgentControl.applyIntent(this, intent)) AgentControl.apply(this)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                TvShell("", intent.getStringExtra("play_url") ?: "", actions, { actions.tryEmit(it) }, { finish() })
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val action = TvFocus.actionFor(keyCode)
        if (action.isEmpty()) return super.onKeyDown(keyCode, event)
        actions.tryEmit(action)
        return true
    }

    /** A command from a paired phone: volume goes to the device's media volume, everything else
     *  is the matching remote action. */
    fun applyRemote(cmd: JSONObject) {
        val name = cmd.optString("name")
        val volume = when (name) {
            "VolumeUp" -> AudioManager.ADJUST_RAISE; "VolumeDown" -> AudioManager.ADJUST_LOWER
            "Mute" -> AudioManager.ADJUST_TOGGLE_MUTE; else -> null
        }
        if (volume != null) {
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager)
                .adjustStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            return
        }
        val action = REMOTE_ACTIONS[name] ?: return
        actions.tryEmit(action)
    }

    private companion object {
        val REMOTE_ACTIONS = mapOf(
            "TogglePlayPause" to "play_pause", "Play" to "play", "Pause" to "pause", "Stop" to "stop",
            "FastForward" to "fast_forward", "Rewind" to "rewind", "Up" to "nav_up", "Down" to "nav_down",
            "Left" to "nav_left", "Right" to "nav_right", "Select" to "confirm", "Back" to "back")
    }
}

/** Android-TV shell: owns the tab row and routes remote keys.
 *  BACK leaves the content for the tab row, then exits; left/right switch
 *  tabs; down or select enters the content. AgentHub navigation can switch
 *  tabs too. */
@Composable
private fun TvShell(start: String, startUrl: String, actions: SharedFlow<String>,
                    emit: (String) -> Unit, onExit: () -> Unit) {
    // An unknown start value falls back to the Home tab.
    var tab by remember { mutableStateOf(when (start) {
        "remote" -> TvTab.Remote; "agent" -> TvTab.Agent; "settings" -> TvTab.Settings; else -> TvTab.Home
    }) }
    // The triple holds URL, title and open nonce (0 for the start URL). The title is the last
    // path segment, so ".../movies/clip.mp4" shows as "clip.mp4". An empty startUrl opens on the
    // tabs instead of the player.
    var playing by remember { mutableStateOf<Triple<String, String, Long>?>(
        if (startUrl.isNotEmpty()) Triple(startUrl, startUrl.substringAfterLast('/'), 0L) else null) }
    var inTabs by remember { mutableStateOf(false) }
    // The counter is raised while this shell is composed and lowered when it leaves, so each shell
    // adds exactly one listener to the count.
    DisposableEffect(Unit) { AgentHub.navListeners++; onDispose { AgentHub.navListeners-- } }
    // A screen request clears playing first so the chosen tab becomes visible. "back" is only
    // forwarded as a key while the player is open, where PlayerScreen receives it through actions.
    LaunchedEffect(Unit) { AgentHub.nav.collect { v -> when {
        v is AgentNav.Open -> playing = Triple(v.url!!, v.title, v.nonce)
        v is AgentNav.Key -> emit(v.action)
        v.screen == "home" -> { playing = null; tab = TvTab.Home }
        v.screen == "remote" -> { playing = null; tab = TvTab.Remote }
        v.screen == "agent" -> { playing = null; tab = TvTab.Agent }
        v.screen == "settings" -> { playing = null; tab = TvTab.Settings }
        v.screen == "back" -> { if (playing != null) emit("back") }
    } } }
    // Reports "player" while playing, otherwise e.g. "tv:settings" for the Settings tab.
    LaunchedEffect(playing, tab) { AgentHub.setScreen(if (playing != null) "player" else "tv:${tab.name.lowercase()}") }
    // Keys are ignored here while the player is open. From the content, BACK returns to the tab
    // row; from the tab row it exits. Left and right stop at the first and last tab without
    // wrapping. Collected before the content's collectors, so the shell sees each key first.
    LaunchedEffect(Unit) { actions.collect { a -> if (playing == null) when (a) {
        "back" -> { if (inTabs) onExit() else inTabs = true }
        "nav_down", "confirm" -> { if (inTabs) inTabs = false }
        "nav_left" -> if (inTabs) { val i = TvTab.entries.indexOf(tab); if (i > 0) tab = TvTab.entries[i - 1] }
        "nav_right" -> if (inTabs) { val i = TvTab.entries.indexOf(tab); if (i < TvTab.entries.size - 1) tab = TvTab.entries[i + 1] }
    } } }
    /** Single entry point to the tab row. */
    val toTabs: () -> Unit = { inTabs = true }
    Box(Modifier.fillMaxSize().background(Ink.background), contentAlignment = Alignment.TopStart) {
        // Keying on position and URL rebuilds PlayerScreen whenever a new triple differs in
        // either, so the same URL with a new position starts over.
        playing?.let { (u, t, p) -> key(p, u) { PlayerScreen(u, t, { playing = null }, actions, p) } }
            ?: Column(Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 27.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("SCORPIO PLAYER", color = Ink.text, fontSize = 22.sp)
                    Text("  2027 · TV", color = Ink.accent, fontSize = 12.sp)
                    Spacer(Modifier.width(32.dp))
                    TvTab.entries.forEach { t ->
                        val sel = t == tab
                        Text(t.label, Modifier.padding(end = 10.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (sel && inTabs) Ink.accent else if (sel) Ink.panelHigh else Color.Transparent)
                            .border(if (sel) 1.dp else 0.dp, if (sel) Ink.accent else Color.Transparent, RoundedCornerShape(16.dp))
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                            color = if (sel) Ink.background else Ink.textDim, fontSize = 16.sp)
                    }
                }
                Spacer(Modifier.height(16.dp))
                when (tab) {
                    TvTab.Home -> TvHome(actions, inTabs, toTabs) { u, t -> playing = Triple(u, t, 0L) }
                    TvTab.Settings -> TvSettings(actions, inTabs, toTabs)
                    TvTab.Remote -> TvRemote()
                    TvTab.Agent -> TvAgent(actions, inTabs, toTabs)
                }
            }
    }
}

@Composable
private fun TvHome(actions: SharedFlow<String>, inTabs: Boolean, toTabs: () -> Unit, onPlay: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // Read into a value here, so the lazy list below never sees the list change mid-measure.
    val rowsState = remember { mutableStateOf<List<HomeRow>>(emptyList()) }; val rows = rowsState.value
    val statusState = remember { mutableStateOf("reading the library…") }; val status by statusState
    val r = remember { mutableIntStateOf(0) }
    val c = remember { mutableIntStateOf(0) }
    val listState = rememberLazyListState()
    // Loads off the main thread.
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { loadTvHome(ctx, rowsState, statusState) } }
    // Remote keys move the row/tile focus while the content has focus.
    LaunchedEffect(rows, inTabs) { actions.collect(TvHomeKeyCollector(inTabs, toTabs, ctx, onPlay, listState, rowsState, r, c)) }
    Text(status, color = Ink.textDim, fontSize = 13.sp)
    Spacer(Modifier.height(10.dp))
    LazyColumn(state = listState) { items(rows.size, key = TvHomeItemKey({ i, row -> "$i:${row.key}" }, rows),
        contentType = TvHomeItemContentType(rows)) { ri ->
        val row = rows[ri]
        val rowState = rememberLazyListState()
        LaunchedEffect(r.intValue, c.intValue) { scrollRowIfSelected(ri, rowState, r, c) }
        Spacer(Modifier.height(8.dp))
        Text(row.title, color = Ink.textDim, fontSize = 13.sp)
        LazyRow(state = rowState) { itemsIndexed(row.cells) { ci, cell ->
            val focused = !inTabs && ri == r.intValue && ci == c.intValue
            Card(modifier = Modifier.padding(end = 10.dp).size(width = 200.dp, height = 112.dp),
                colors = CardDefaults.cardColors(containerColor = if (focused) Ink.panelHigh else Ink.panel),
                border = BorderStroke(if (focused) 2.dp else 0.dp, if (focused) Ink.accent else Color.Transparent),
                shape = RoundedCornerShape(12.dp)) {
                Column(Modifier.padding(10.dp)) {
                    Text(cell.title, color = Ink.text, fontSize = 15.sp, maxLines = 2)
                }
            } }
        }
    } }
}

@Composable
private fun TvSettings(actions: SharedFlow<String>, inTabs: Boolean, toTabs: () -> Unit) {
    var nodes by remember { mutableStateOf<List<FocusNode>>(emptyList()) }
    var focus by remember { mutableIntStateOf(0) }
    var crumb by remember { mutableStateOf("Settings") }
    var note by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // TvFocus owns the focus. After every change the list, index and depth are read back from it,
    // and the crumb gains " ›" below the top level.
    fun refresh() { nodes = TvFocus.nodes(); focus = TvFocus.index(); crumb = "Settings" + if (TvFocus.depth() > 0) " ›" else "" }
    // Load once when the tab is shown, then build the menu.
    LaunchedEffect(Unit) {
        // Hydration finishes before refresh, so the first menu already shows the loaded values.
        withContext(Dispatchers.IO) {
            Settings.hydrateEnv()
        }
        refresh()
    }
    // Remote keys move through the list while it has focus.
    LaunchedEffect(inTabs) { actions.collect { a -> if (!inTabs) {
        // "nav_down" passes focus + 1 without a bound; the index TvFocus reports back becomes the new
        // focus.
        when (a) {
            // LEFT: back a level, or on depth-0 leave the list toward the tab row
            "nav_left" -> { if (TvFocus.depth() > 0) { TvFocus.back(); note = "back"; refresh() } else toTabs() }
            "nav_right" -> { TvFocus.activate(); note = "value changed"; refresh() }
            "confirm" -> { TvFocus.activate(); note = "activated"; refresh() }
            // up at the first item leaves the list for the tab row
            "nav_up" -> { if (focus <= 0) toTabs() else { TvFocus.focus(focus - 1); note = "moved"; refresh() } }
            "nav_down" -> { TvFocus.focus(focus + 1); note = "moved"; refresh() }
        }
        // coerceIn keeps the scroll target inside the list whatever index TvFocus returned.
        if (nodes.isNotEmpty()) listState.animateScrollToItem(focus.coerceIn(0, nodes.size - 1))
    } } }
    Text(crumb, color = Ink.textDim, fontSize = 13.sp)
    if (note.isNotEmpty()) Text(note, color = Ink.accent, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    LazyColumn(state = listState, verticalArrangement = Arrangement.spacedBy(6.dp)) { itemsIndexed(nodes) { i, n ->
        val focused = !inTabs && i == focus   // shell owns focus when the tab row is active
        val shape = RoundedCornerShape(12.dp)
        Row(Modifier.fillMaxWidth()
            .background(if (focused) Ink.panelHigh else Ink.panel, shape)
            .border(if (focused) 2.dp else 1.dp, if (focused) Ink.accent else Ink.divider, shape)
            .padding(12.dp)) {
            Text(if (n.isHeader) n.title else "  ${n.title}", color = if (n.isHeader) Ink.textDim else Ink.text, fontSize = 16.sp)
            Spacer(Modifier.weight(1f))
            when {
                (n.isStepper || n.isToggle) -> Text(if (n.valueText.isNotEmpty()) n.valueText else "›", color = Ink.accent, fontSize = 14.sp)
                n.valueText.isNotEmpty() -> Text(n.valueText, color = Ink.text, fontSize = 13.sp)
            }
        }
    } }
}

@Composable
private fun TvAgent(actions: SharedFlow<String>, inTabs: Boolean, toTabs: () -> Unit) {
    // The row count and select handler come from AgentPanel callbacks. The panel gets -1 as focus
    // while the tab row is active.
    val focusState = remember { mutableIntStateOf(0) }; val focus by focusState
    val rowsState = remember { mutableIntStateOf(0) }
    // A one-element holder lets the panel install its select handler later. Until then select does
    // nothing.
    val act = remember { arrayOf<(Int) -> Unit>({}) }
    LaunchedEffect(inTabs) { actions.collect(TvAgentFocusCollector(inTabs, toTabs, act, focusState, rowsState)) }
    Text("AI AGENT & REMOTE CONTROL (REST / MCP)", color = Ink.accent, fontSize = 13.sp)
    Spacer(Modifier.height(8.dp))
    // Give the panel most of the screen width.
    Box(Modifier.fillMaxWidth(0.8f), contentAlignment = Alignment.TopStart) { AgentPanel(if (inTabs) -1 else focus, true, { rowsState.intValue = it }, { act[0] = it }) }
}

/** Remote pairing for Android TV: shows the pairing code and secret so a
 *  phone can pair, and counts the commands received. */
@Composable
private fun TvRemote() {
    val ctx = LocalContext.current
    // Outside a TvActivity this is null, so commands are still polled and counted but not applied.
    val act = ctx as? TvActivity
    var pairing by remember { mutableStateOf<JSONObject?>(null) }
    var last by remember { mutableStateOf("waiting for a paired phone…") }
    var count by remember { mutableIntStateOf(0) }
    // Start the receiver, then poll it and apply the received commands.
    LaunchedEffect(Unit) {
        // A failed start or a non-JSON pairing reply leaves pairing null, which shows the not-running
        // message.
        pairing = withContext(Dispatchers.IO) {
            TvRemoteReceiver.start(REMOTE_PORT, "android-tv")
        }
        withContext(Dispatchers.IO) {
            // Polls every 500 ms until the effect is cancelled when the tab leaves composition. A
            // failing poll is skipped and tried again on the next tick.
            while (true) {
                runCatching {
                    val q = JSONObject(TvRemoteReceiver.poll(0)!!)
                    val cmds = q.optJSONArray("commands")
                    if (cmds != null) for (i in 0 until cmds.length()) {
                        act?.let { a -> val cmd = cmds.getJSONObject(i); AgentHub.post { a.applyRemote(cmd) } }
                    }
                    // The status text changes only when the poll consumed at least one command.
                    if (q.optInt("consumed") > 0) last = q.optString("status")
                    count += q.optInt("consumed")
                }
                delay(500)
            }
        }
    }
    // Stop the receiver when leaving the tab.
    DisposableEffect(Unit) { onDispose { runCatching { TvRemoteReceiver.stop() } } }
    val p = pairing
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("PAIR A PHONE", color = Ink.accent, fontSize = 13.sp)
        if (p == null) {
            Text("receiver not running (sprc_ unavailable or port 3399 busy)", color = Ink.danger, fontSize = 16.sp)
        } else {
            Text(p.optString("code"), color = Ink.text, fontSize = 64.sp)
            Text("listening on UDP 3399 · open Remote on the phone and paste the secret:", color = Ink.textDim, fontSize = 14.sp)
            Text(p.optString("secret_b64"), color = Ink.text, fontSize = 15.sp)
            Text("expires ${p.optLong("expires")} (unix s) · device ${p.optString("device_id")}", color = Ink.textDim, fontSize = 12.sp)
        }
        Text("$last · $count commands", color = Ink.ok, fontSize = 15.sp)
    }
}
