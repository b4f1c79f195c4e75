/*
 * Stores an entered text value as the widget's path-to-value override pair and shows it in a
 * toast.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.ralvimex.scorpioplayer2027.engine.Widget

// Replaces the widget's override with the entered value and shows a toast.
internal class TextOverride(
    private val overrides: SnapshotStateList<Pair<String, String>>,
    private val widget: Widget,
    private val toastState: MutableState<String>
) : Function1<String, Unit> {
	override operator fun invoke(v: String) {
        // Clearing every pair for this path first leaves exactly one after the add.
        overrides.removeAll(TextOverrideFilter(widget))
        overrides.add(widget.path to v)
        toastState.value = "${widget.display}: $v"
    }
}
