/*
 * Moves a row focus index on remote keys, returns focus to the tabs from the top row or on back,
 * and runs the first action with the focused index on confirm.
 */
package net.ralvimex.scorpioplayer2027.tv

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.flow.FlowCollector

/** Remote keys while focus is in the rows, not the tab bar. */
internal class TvAgentFocusCollector(
    private val inTabs: Boolean,
    private val toTabs: () -> Unit,
    private val act: Array<(Int) -> Unit>,
    private val focus: MutableIntState,
    private val rows: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(key: String) {
        if (inTabs) return
        // Other keys are ignored, and nav_down stops at rows minus one, so with rows 3 focus tops
        // out at 2.
        when (key) {
            "nav_up" -> if (focus.intValue == 0) toTabs() else focus.intValue = focus.intValue - 1
            "nav_down" -> { if (focus.intValue < rows.intValue - 1) focus.intValue = focus.intValue + 1 }
            "back" -> toTabs()
            "confirm" -> act[0](focus.intValue)
        }
    }
}
