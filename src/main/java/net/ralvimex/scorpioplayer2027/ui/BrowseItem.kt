/*
 * Draws one row of a folder listing: a placeholder thumbnail beside the entry's name, with a
 * second line below giving its kind and, for files only, a readable size. Tapping anywhere on the
 * row runs EntryClick with the entry, the current path and both callbacks.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** One listing row: a folder opens, a file plays (through [EntryClick]). */
@Composable
internal fun BrowseItem(row: BrowseRow, path: String, onPath: (String) -> Unit, onPlay: (String, String) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = EntryClick(row.entry, path, onPath, onPlay))
        .padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        PlaceholderThumb()
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // The name is held to one line and ends in an ellipsis when it is too long.
            Text(row.name, color = Ink.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium)
            // Folders get only their kind name; files add their size after a middle dot, formatted
            // by humanSize.
            Text(if (row.entry.isDir) row.kindName else "${row.kindName} · ${humanSize(row.size)}",
                color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
        }
    }
}
