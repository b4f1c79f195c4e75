/*
 * Shows the contents of a relative path under the saved start folder: a header with an Up button,
 * the full path and a status line, then a scrolling list of rows. Whenever the path changes,
 * loadFolder runs on the IO dispatcher and fills three shared state holders (error, entries,
 * folder view), which the status text and the row list then read. Folders come straight from the
 * entries, while files come from the folder view's items matched to entries by name. humanSize
 * turns byte counts into text in steps of 1024.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.engine.FolderView
import net.ralvimex.scorpioplayer2027.engine.ListingEntry

/**
 * Folder browser rooted at the saved start folder. The Up button is
 * disabled at the root (empty path).
 */
@Composable
fun BrowseScreen(path: String, onPath: (String) -> Unit, onPlay: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // The MutableState objects are kept as named values, not just delegates, so that loadFolder
    // can write to them from the IO coroutine while the delegates read them for the UI.
    val entriesState = remember { mutableStateOf<List<ListingEntry>>(emptyList()) }; val entries by entriesState
    val viewState = remember { mutableStateOf<FolderView?>(null) }; val folderView by viewState
    val errorState = remember { mutableStateOf("") }; val error by errorState
    var busy by remember { mutableStateOf(true) }

    // Keyed on path, so a new path cancels the load in progress and starts another; busy stays
    // true until loadFolder returns.
    LaunchedEffect(path) {
        busy = true
        withContext(Dispatchers.IO) {
            loadFolder(ctx, path, errorState, entriesState, viewState)
        }
        busy = false
    }

    Column(Modifier.fillMaxSize()) {
        // Header: current path + folder state.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = {
                    onPath(path.trimEnd('/').substringBeforeLast('/', ""))
                },
                enabled = path.isNotEmpty()
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Up",
                    tint = if (path.isNotEmpty()) Ink.text else Ink.textDim
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "/" + Prefs.startFolder(ctx) + if (path.isEmpty()) "" else "/$path",
                    color = Ink.text, maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                // The status is chosen in priority order: busy, then the error text, then a folder
                // view summary, else "empty"; for example, an action name "SOME_ACTION" is shown
                // as "some action · 3 playable, 1 filtered, 2 folders".
                val stat = when {
                    busy -> "listing…"
                    error.isNotEmpty() -> error
                    folderView != null -> buildString {
                        append(folderView!!.actionName.lowercase().replace('_', ' '))
                        append(" · ")
                        append(folderView!!.visibleFiles)
                        append(" playable, ")
                        append(folderView!!.hiddenFiles)
                        append(" filtered, ")
                        append(entries.count { it.isDir })
                        append(" folders")
                    }
                    else -> "empty"
                }
                Text(
                    stat,
                    color = if (error.isNotEmpty()) Ink.danger else Ink.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        val view = folderView
        // Folders first (sorted by name), then the files the folder view lists, in its order.
        val rows = buildList {
            entries.filter { it.isDir }.sortedBy { it.name.lowercase() }
                .forEach { add(BrowseRow(it.name, it, "folder", -1L)) }
            // A file entry that the view does not list gets no row. A view item with no entry of
            // the same name is skipped by return@forEach, which leaves only that item. With
            // duplicate names, associateBy keeps the last entry.
            val filesByName = entries.filter { !it.isDir }.associateBy { it.name }
            view?.items?.forEach {
                val entry = filesByName[it.name] ?: return@forEach
                add(BrowseRow(it.name, entry, it.kindName, it.size))
            }
        }

        if (rows.isNotEmpty()) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // The "d:"/"f:" prefix keeps a folder key apart from a file key with the same id,
                // and an empty id falls back to the name.
                items(rows, key = {
                    (if (it.entry.isDir) "d:" else "f:") + it.entry.id.ifEmpty { it.name }
                }) { row ->
                    BrowseItem(row, path, onPath, onPlay)
                }
            }
        } else if (!busy) {
            // There are no rows even though entries exist when none of the files matched the view
            // and there are no folders; that case is reported as filtered.
            Box(Modifier.fillMaxSize(), Alignment.Center) {
                Text(
                    if (entries.isEmpty()) "Nothing here" else "Filtered: nothing playable in this folder",
                    color = Ink.textDim,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * A negative size gives "?", values under 1024 give exact bytes, and 1536 gives "1.5 KB".
 * String.format uses the default locale, so the decimal mark can be a comma.
 */
fun humanSize(b: Long): String {
    if (b < 0) return "?"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = b.toDouble(); var u = 0
    // Division stops at TB, so sizes of 1024 TB or more stay in TB, and 2^50 bytes gives "1024.0
    // TB".
    while (v >= 1024 && u < units.size - 1) { v /= 1024; u++ }
    return if (u == 0) "$b B" else "%.1f %s".format(v, units[u])
}
