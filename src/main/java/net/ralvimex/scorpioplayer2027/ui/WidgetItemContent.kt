/*
 * Draws one lazy-list entry by index: section entries become a title, and other widgets become a
 * row fed with their stored override and callbacks that update the shared override list, toast
 * text and page path.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.ralvimex.scorpioplayer2027.engine.Widget

// Renders one settings entry: a section title or a widget row with its override callbacks.
internal class WidgetItemContent(
    private val items: List<Widget>,
    private val overrides: SnapshotStateList<Pair<String, String>>,
    private val toastState: MutableState<String>,
    private val pageState: MutableState<String?>
) {
	@Composable operator fun invoke(scope: LazyItemScope, i: Int) {
        val widget = items[i]
        if (widget.kind != "section") {
            // The first pair matching the widget path wins; the result is null when nothing is
            // stored.
            val stored = overrides.firstOrNull { it.first == widget.path }?.second
            WidgetRow(
                widget,
                stored,
                remember(widget) { ToggleOverride(overrides, widget, toastState) },
                remember(widget) { TextOverride(overrides, widget, toastState) },
                remember { SubPageOpener(pageState) },
                remember(widget) { NativeHandlerNotice(widget, toastState) }
            )
        } else {
            // Prefers the section name, then the display text; a single space is passed when both
            // are empty.
            SectionTitle(if (widget.section.isNotEmpty()) widget.section else widget.display.ifEmpty { " " })
        }
    }
}
