/*
 * Draws a settings screen with a header, an optional banner and a lazy list of rows built from
 * Widget nodes. The current page path lives in one state holder that is fed by
 * AgentHub.settingsPage, by the back button and by page-open actions from the rows. Each change of
 * that path relaunches a load on the IO dispatcher, which is handed the page, node and error state
 * holders. WidgetRow chooses a row layout from each widget's type string and reports toggles,
 * picks, page opens and handler taps through callbacks. ActionRow and InfoRow are the shared plain
 * row layouts, and a null page is the root, where the agent settings title and panel come first.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.engine.Widget

/**
 * Settings screen rendered from settings.json: the current page is loaded into
 * [Widget] nodes and each node is drawn by [WidgetRow].
 */
@Composable
fun SettingsScreen() {
    // A null page means the root; a nested page is a path whose segments are separated by '/', as
    // the back button and title below both assume.
    val pageState = remember { mutableStateOf<String?>(null) }; var page by pageState
    // The list starts empty, and a null value is read as empty through orEmpty, so the row count
    // and the status line never have to handle null.
    val nodesState = remember { mutableStateOf<List<Widget>?>(emptyList()) }; val nodes = nodesState.value.orEmpty()
    // An empty string means no error; the status line only switches to the error text and danger
    // color when this is non-empty.
    val errorState = remember { mutableStateOf<String?>("") }; val error = errorState.value.orEmpty()
    // An empty toast hides the banner.
    val toastState = remember { mutableStateOf("") }; val toast by toastState
    // Locally picked values that override the widgets' defaults.
    val overrides = remember { mutableStateListOf<Pair<String, String>>() }

    // Follow the page published by the agent hub.
    LaunchedEffect(Unit) { AgentHub.settingsPage.collect(SettingsPageCollector(pageState)) }
    // Runs again on every page change. The load runs on the IO dispatcher, and a load error is
    // reported into errorState.
    LaunchedEffect(page) {
        // LaunchedEffect is keyed on page, so a page change cancels the previous load's coroutine
        // before starting one for the new path.
        withContext(Dispatchers.IO) { SettingsLoader(pageState, nodesState, errorState)(this) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Drops the last path segment, so "a/b" becomes "a". For "a" there is no '/', so the
            // empty fallback is returned, takeIf turns it into null and the screen goes back to
            // the root. At the root the button is disabled.
            IconButton(onClick = { page = page?.substringBeforeLast('/', "")?.takeIf { it.isNotEmpty() } },
                enabled = page != null) {
                // The dimmed tint at the root matches the disabled state of the button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back",
                    tint = if (page != null) Ink.text else Ink.textDim)
            }
            Column(Modifier.weight(1f)) {
                // The path is shown with spaces instead of slashes, so "a/b" reads "a b"; the root
                // shows "Settings".
                Text(page?.replace('/', ' ') ?: "Settings",
                    style = MaterialTheme.typography.titleMedium, color = Ink.text)
                // The row count only includes nodes whose kind is "item", so it can be smaller
                // than the number of list entries.
                Text(if (error.isNotEmpty()) error
                     else "rendered by sptpl_ from settings.json · ${nodes.count { it.kind == "item" }} rows",
                    style = MaterialTheme.typography.bodySmall,
                    color = if (error.isNotEmpty()) Ink.danger else Ink.textDim)
            }
        }
        if (toast.isNotEmpty()) Banner(toast, false)

        // Rows are keyed by index, kind and path so each keeps its own composition.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 28.dp)) {
            // The agent title and panel exist only at the root, and their fixed keys keep them
            // apart from the index-based widget keys.
            if (page == null) {
                item(key = "agent-title") { AgentSettingsTitle() }
                item(key = "agent-panel") { AgentSettingsPanel() }
            }
            // The index is part of the key so two widgets with the same kind and path still get
            // distinct keys. Overrides are keyed by path alone, so they outlive page changes.
            items(nodes.size, key = IndexedItemKey({ i, w -> "$i:${w.kind}:${w.path}" }, nodes),
                contentType = IndexedContentType(nodes)) { i ->
                WidgetItemContent(nodes, overrides, toastState, pageState)(this, i)
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Maps each widget type to a row; unknown types still get an action row.
// ---------------------------------------------------------------------------
@Composable internal fun WidgetRow(
    w: Widget,
    override: String?,
    onToggle: (Boolean) -> Unit,
    onPick: (String) -> Unit,
    onOpenPage: (String) -> Unit,
    onHandler: (String) -> Unit,
) {
    // A locally picked value wins over the widget's default. This single string drives both the
    // switch state and the selected radio button.
    val currentKey = override ?: w.default
    // The label falls back to the widget key when there is no display text.
    val display = w.display.ifEmpty { w.key }
    // Dispatches on the exact type string. A PageGroup opens its groupKey, or its key if groupKey
    // is empty. Handler types pass w.handler to onHandler even when it is empty, showing "native
    // handler" as the hint in that case. Structural and runtime-config types, and any unmatched
    // type, get a row whose click does nothing.
    when (w.type) {
        "PageGroup" -> Row(Modifier.fillMaxWidth()
            .clickable { onOpenPage(w.groupKey.ifEmpty { w.key }) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text(display, color = Ink.text, style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f))
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null, tint = Ink.textDim)
        }

        // Both the row's click and the switch drive onToggle; the checked state
        // comes from the current value.
        "ToggleSwitch" -> Row(Modifier.fillMaxWidth()
            .clickable { onToggle(currentKey.equals("True", ignoreCase = true).not()) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(display, color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                // The subtitle line is only added when there is text, so single-line toggles keep
                // their height.
                if (w.subtitle.isNotEmpty())
                    Text(w.subtitle, color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
            }
            // The switch is on only when the value equals "True" in any case. Any other value,
            // including empty, is off. A row click sends the negation, so a value of "TRUE"
            // results in onToggle(false).
            Switch(checked = currentKey.equals("True", ignoreCase = true), onCheckedChange = { onToggle(it) })
        }

        "MultiValue", "MultiValueEXT" -> Column(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.Top) {
                Text(display, color = Ink.text, style = MaterialTheme.typography.bodyMedium)
                // The raw current key is shown next to the label, not the display text of the
                // matching value.
                Text("  $currentKey", color = Ink.accent,
                    style = MaterialTheme.typography.bodySmall)
            }
            // Draws one radio row per value. If currentKey matches no value key, no radio is
            // selected, but the raw key still appears in the header.
            w.values.forEach { v ->
                val selected = v.key == currentKey
                // With enabled false, selectable ignores clicks, so disabled values cannot be
                // picked by tapping the row.
                Row(Modifier.fillMaxWidth().selectable(
                    selected = selected, enabled = v.enabled, onClick = { onPick(v.key) },
                ).padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // The radio's own click checks v.enabled as well, so both tap targets follow
                    // the same rule.
                    RadioButton(selected = selected, onClick = { if (v.enabled) onPick(v.key) },
                        enabled = v.enabled)
                    // A value without display text shows its key, and disabled values are drawn in
                    // the dim color.
                    Text(v.display.ifEmpty { v.key }, style = MaterialTheme.typography.bodyMedium,
                        color = if (v.enabled) Ink.text else Ink.textDim,
                        modifier = Modifier.padding(start = 4.dp))
                }
            }
        }

        // Native actions: the bound handler is reported through onHandler.
        "NativeHandlerButton", "NativeHandlerAdvanceMenu", "NativeHandler" -> ActionRow(
            display, w.handler.ifEmpty { "native handler" }, onClick = { onHandler(w.handler) })
        "NativeHandlerDetailButton", "NativeHandlerDisclosureIndicator" -> ActionRow(
            display, w.handler.ifEmpty { "native handler" }, onClick = { onHandler(w.handler) })

        // Composite/structural widgets are shown as info rows rather than hidden.
        "UIElement", "NativeHandlerPreProcess", "AdvanceMenu", "Container" -> ActionRow(
            display, (w.type + if (w.handler.isNotEmpty()) " · ${w.handler}" else ""),
            onClick = { })
        "RuntimeConfig", "RuntimeConfigDetailDisclosureButton",
        "RuntimeConfigDisclosureIndicator" -> ActionRow(
            display, "runtime config (sprch_ handler) — not wired on this screen yet",
            onClick = { })

        else -> ActionRow(display, w.type.ifEmpty { "widget" }, onClick = { })
    }
}

/**
 * Used by every non-toggle, non-choice widget type. The row stays clickable even when the callback
 * is empty, so taps on info rows still give click feedback.
 */
@Composable private fun ActionRow(label: String, hint: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick)
        .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Label and hint are each clamped to one ellipsized line, so long handler names keep
            // every action row the same height.
            Text(label, color = Ink.text, style = MaterialTheme.typography.bodyMedium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(hint, color = Ink.textDim, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // An 8dp box with a 4dp corner radius, half its size, draws a round dot marker.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(Ink.accentDim))
    }
}

/**
 * Unlike ActionRow, this row is not clickable. SpaceBetween pushes the label to the left edge and
 * the value to the right edge.
 */
@Composable fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
        Text(value, color = Ink.text, style = MaterialTheme.typography.bodySmall)
    }
}
