/*
 * Stores a switch state as the widget's path-to-value override pair, encoded as a string, and
 * shows it in a toast.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import net.ralvimex.scorpioplayer2027.engine.Widget

// Replaces the widget's override with the toggled value and shows a toast.
internal class ToggleOverride(
    private val overrides: SnapshotStateList<Pair<String, String>>,
    private val widget: Widget,
    private val toastState: MutableState<String>
) : Function1<Boolean, Unit> {
	override operator fun invoke(b: Boolean) {
        // Booleans become the strings "True" or "False", since the list holds only string values.
        val v = if (b) "True" else "False"
        overrides.removeAll(ToggleOverrideFilter(widget))
        overrides.add(widget.path to v)
        toastState.value = "${widget.display}: $v (item-store owns persistence)"
    }
}
