/*
 * Moves a row index r and a cell index c over the home rows on remote keys. Row moves clamp c to
 * the new row's last cell, and the play keys look up the selected cell's URL by item id and pass
 * it with the title to onPlay.
 */
package net.ralvimex.scorpioplayer2027.tv

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.HomeRow

internal class TvHomeKeyCollector(
    private val inTabs: Boolean,
    private val toTabs: () -> Unit,
    private val ctx: Context,
    private val onPlay: (String, String) -> Unit,
    private val listState: LazyListState,
    private val rows: MutableState<List<HomeRow>>,
    private val r: MutableIntState,
    private val c: MutableIntState,
) : FlowCollector<String> {
    override suspend fun emit(key: String) {
        // Nothing happens when there are no rows or while the tab bar has focus.
        if (inTabs || rows.value.isEmpty()) return
        var play = false
        // Example: with r=0 and c=5, nav_down into a 3-cell row gives r=1 and c=2.
        when (key) {
            "nav_up" -> if (r.intValue == 0) toTabs() else { r.intValue = r.intValue - 1; c.intValue = c.intValue.coerceAtMost(rows.value[r.intValue].cells.size - 1) }
            "nav_down" -> { if (r.intValue < rows.value.size - 1) { r.intValue = r.intValue + 1; c.intValue = c.intValue.coerceAtMost(rows.value[r.intValue].cells.size - 1) } }
            "nav_left" -> { if (c.intValue > 0) c.intValue = c.intValue - 1 }
            "nav_right" -> { if (c.intValue < rows.value[r.intValue].cells.size - 1) c.intValue = c.intValue + 1 }
            "confirm", "play", "play_pause" -> play = true
            "back" -> toTabs()
        }
        if (play) {
            val cell = rows.value[r.intValue].cells[c.intValue]
            val url = ShellState.urlForId(ctx, cell.itemId)
            // Plays nothing if the id has no cached URL or the cell isn't playable.
            if (url != null && cell.playable) onPlay(url, cell.title)
        }
        // Runs for every key that gets past the first check, including back and unknown keys.
        listState.animateScrollToItem(r.intValue)
    }
}
