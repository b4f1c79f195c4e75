package net.ralvimex.scorpioplayer2027.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState

/**
 * Scrolls the selected row to its focused poster, while the outer column follows the row.
 */
internal suspend fun scrollRowIfSelected(
    ri: Int,
    rowState: LazyListState,
    r: MutableIntState,
    c: MutableIntState,
) {
    // Only the selected row scrolls; the other rows keep their own position.
    if (ri == r.intValue) rowState.animateScrollToItem(c.intValue)
}
