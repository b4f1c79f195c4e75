/*
 * Builds the top-level navigation shell. It picks a starting tab and route from its arguments,
 * then shows either a full-screen player or a tabbed layout. Agent events collected from
 * AgentHub.nav change the same route, dest and browsePath state that user taps change, and each
 * route or tab change is reported back through AgentHub.setScreen. Width picks the layout: a side
 * rail from 600dp up, a bottom bar below that. Both layouts pass the same state to Content, which
 * chooses the screen for the selected tab.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.AgentNav
import net.ralvimex.scorpioplayer2027.agent.NavKind
import net.ralvimex.scorpioplayer2027.engine.Engines

@Composable
fun Shell(startScreen: String = "", startUrl: String = "", startBrowsePath: String = "", startNonce: Long = 0L) {
    // The match ignores case, so "Engine" becomes "engine" and selects Diagnostics. Empty or
    // unknown values fall back to Home. Because remember has no keys, later changes to the start
    // arguments are ignored.
    var dest by remember { mutableStateOf(when (startScreen.lowercase()) {
        "browse" -> Dest.Browse; "remote" -> Dest.Remote
        "settings" -> Dest.Settings; "diagnostics", "engine" -> Dest.Diagnostics
        else -> Dest.Home }) }
    // A non-empty startUrl opens the player immediately and uses the URL as its title. Otherwise
    // the tabbed layout is shown.
    var route by remember { mutableStateOf<Route>(
        if (startUrl.isNotEmpty()) Route.Play(startUrl, startUrl, startNonce) else Route.Tabs) }
    var browsePath by remember { mutableStateOf(startBrowsePath) }

    // Count this shell as a navigation listener while it is composed
    DisposableEffect(Unit) {
        // Paired with the decrement in onDispose, so the count rises and falls with this
        // composition.
        AgentHub.navListeners++
        onDispose { AgentHub.navListeners-- }
    }
    LaunchedEffect(Unit) {
        // Keyed on Unit, so collection starts once and runs for as long as the shell is composed.
        // Each event rewrites the shell's own state.
        AgentHub.nav.collect { n ->
            println("SP-AGENT nav collected: kind=${n.kind} label=${n.label} tab=${n.tab} path=${n.path} url=${n.url}")
            when (n.kind) {
                // Leaving the player is part of a tab switch. A null tab keeps the currently
                // selected dest.
                NavKind.TAB -> { route = Route.Tabs; dest = n.tab?.toDest() ?: dest }
                NavKind.BACK -> route = Route.Tabs
                NavKind.BROWSE -> {
                    // Records the path, falling back to the label, and opens Browse at the path.
                    AgentHub.noteNav("browse:" + (n.path ?: n.label ?: ""))
                    // A null path keeps the previous browsePath, so Browse reopens where it was.
                    n.path?.let { browsePath = it }
                    route = Route.Tabs; dest = Dest.Browse
                }
                // The event is read as AgentNav.Open and must carry a url. A null label makes the
                // URL the title, and the event's nonce is passed on to the player.
                NavKind.OPEN -> { AgentHub.noteNav("open:" + n.label); route = Route.Play(n.url!!, n.label ?: n.url, (n as AgentNav.Open).nonce) }
                else -> route = Route.Tabs
            }
        }
    }
    // Report the current screen to the agent hub
    LaunchedEffect(route, dest) {
        // Reports "player" for any Play route, whatever tab is selected. Otherwise it reports the
        // lowercased tab name, for example Dest.Browse gives "browse". The effect reruns whenever
        // route or dest changes.
        AgentHub.setScreen(
            if (route is Route.Play) "player" else dest.name.lowercase())
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(Ink.background)) {
        // At 600dp or more the rail layout is used. At 599dp the bottom-bar Scaffold is used.
        val wide = maxWidth >= 600.dp
        when (val r = route) {
            is Route.Play -> key(r.nonce, r.url) {
                PlayerScreen(r.url, r.title, onBack = { route = Route.Tabs }, nonce = r.nonce)
            }
            Route.Tabs -> if (wide) {
                Row(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars)) {
                    NavigationRail(containerColor = Ink.panel) {
                        Dest.values().forEach { d ->
                            NavigationRailItem(
                                selected = dest == d, onClick = { dest = d },
                                icon = { Icon(d.icon, null) }, label = { Text(d.label) },
                                colors = NavigationRailItemDefaults.colors(
                                    indicatorColor = Ink.panelHigh))
                        }
                    }
                    // A 1dp vertical divider between the rail and the content.
                    Box(Modifier.width(1.dp).fillMaxSize().background(Ink.line))
                    // weight(1f) gives the content all the width left after the rail and the
                    // divider.
                    Content(dest, Modifier.weight(1f),
                            browsePath, { browsePath = it },
                            { url, title -> route = Route.Play(url, title) })
                }
            } else {
                // The Scaffold supplies pad so the bottom bar does not cover the content.
                Scaffold(
                    bottomBar = {
                        NavigationBar(containerColor = Ink.panel) {
                            Dest.values().forEach { d ->
                                NavigationBarItem(
                                    selected = dest == d, onClick = { dest = d },
                                    icon = { Icon(d.icon, null) },
                                    label = { Text(d.label) },
                                    colors = NavigationBarItemDefaults.colors(
                                        indicatorColor = Ink.panelHigh))
                            }
                        }
                    },
                    containerColor = Ink.background
                ) { pad ->
                    Box(Modifier.fillMaxSize().padding(pad)) {
                        Content(dest, Modifier.fillMaxSize(),
                                browsePath, { browsePath = it },
                                { url, title -> route = Route.Play(url, title) })
                    }
                }
            }
        }
    }
}

@Composable
private fun Content(dest: Dest, modifier: Modifier,
                    browsePath: String,
                    onBrowse: (String) -> Unit,
                    onPlay: (String, String) -> Unit) {
    Column(modifier.fillMaxSize()) {
        // While Engines.ready is false, this banner sits above the screen on every tab.
        if (!Engines.ready) Banner("engines unavailable — see the Engine tab")
        when (dest) {
            Dest.Home -> HomeScreen(onPlay)
            Dest.Browse -> BrowseScreen(browsePath, onBrowse, onPlay)
            Dest.Remote -> RemoteScreen()
            Dest.Settings -> SettingsScreen()
            Dest.Diagnostics -> DiagnosticsScreen()
        }
    }
}

@Composable
fun Banner(text: String, danger: Boolean = true) {
    // When danger is true, the background is the danger color at 16% alpha. Otherwise it uses a
    // neutral panel color with dimmed text.
    Box(Modifier.fillMaxWidth()
        .background(if (danger) Ink.danger.copy(alpha = 0.16f) else Ink.panelHigh)
        .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterStart) {
        Text(text, color = if (danger) Ink.danger else Ink.textDim,
             style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(start = 16.dp, top = 18.dp, end = 16.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // A 3 by 14dp accent bar marks the section. The two leading spaces in the text separate
        // the title from the bar.
        Box(Modifier.size(3.dp, 14.dp).background(Ink.accent))
        Text("  " + text.uppercase(), color = Ink.textDim,
             style = MaterialTheme.typography.labelSmall)
    }
}
