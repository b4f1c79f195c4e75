package net.ralvimex.scorpioplayer2027.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.ralvimex.scorpioplayer2027.engine.HomeCell
import net.ralvimex.scorpioplayer2027.engine.HomeRow

// One section per home row: its title followed by a horizontal list of its cells; rows without cells are skipped.
internal fun homeRowSections(
    rows: List<HomeRow>,
    ctx: Context,
    onPlay: (List<PlayItem>, Int) -> Unit,
): LazyListScope.() -> Unit = {
    itemsIndexed(rows) { _, row ->
        if (row.cells.isNotEmpty()) {
            SectionTitle(row.title)
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                itemsIndexed(row.cells) { index, cell ->
                    CellCard(cell, Modifier.clickable {
                        // The whole row becomes the play queue, built only when a cell is clicked,
                        // so the tapped cell's index is also its position in that queue.
                        val plays = row.cells.map { it.play }
                        // Playback starts only when index is valid in that queue.
                        if (index in plays.indices) onPlay(plays, index)
                    })
                }
            }
        }
    }
}

/** A queued title: the home cell's id and title. */
internal data class PlayItem(val id: String, val title: String)

internal val HomeCell.play: PlayItem get() = PlayItem(itemId, title)

/** A home cell drawn as [Cell], its click left to [modifier]. */
@Composable
internal fun CellCard(cell: HomeCell, modifier: Modifier) = Box(modifier) { Cell(cell) {} }
