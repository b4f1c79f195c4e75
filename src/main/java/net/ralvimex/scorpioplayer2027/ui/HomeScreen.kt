/*
 * Builds the home board. On first composition it reads the cached last listing and watch state on
 * the IO dispatcher and shapes them into one inputs object with homeInputsFromLastListing. It
 * passes that object's string form to Home.load and shows the returned rows as a vertical list of
 * horizontal cell strips. The header shows progress, the load error or the total cell count, and
 * an empty-state message appears once loading ends with no rows. Tapping a playable cell looks its
 * id up again in the cached listing and calls onPlay with the url and title when one is found.
 */
package net.ralvimex.scorpioplayer2027.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.HomeCell
import net.ralvimex.scorpioplayer2027.engine.Home
import net.ralvimex.scorpioplayer2027.engine.HomeRow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Home board: the rows are built off the main thread from the offline caches
 * (last listing + watch state); a playable cell resolves its url and hands it to [onPlay].
 */
@Composable
fun HomeScreen(onPlay: (String, String) -> Unit) {
    val ctx = LocalContext.current
    // Read into a value here, so the lazy list below never sees the list change mid-measure.
    val rowsState = remember { mutableStateOf(emptyList<HomeRow>()) }; val rows = rowsState.value
    // An empty string means no error; Header switches to the error text and danger colour only
    // when this is non-empty.
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(true) }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on
    // recomposition; later cache changes are not picked up while the screen stays shown.
    LaunchedEffect(Unit) {
        busy = true
        // The listing and watch reads, the JSON building and Home.load all run off the main
        // thread; the state writes inside are observed by the composition after they land.
        withContext(Dispatchers.IO) {
            try {
                // If anything here throws, rowsState keeps its previous value (empty on first
                // load) and only the error text changes.
                rowsState.value = Home.load(homeInputsFromLastListing(ctx).toString())
                error = ""
            } catch (t: Throwable) {
                // Some throwables carry no message, so toString() is the fallback and the header
                // never shows a blank error.
                error = t.message ?: t.toString()
            }
        }
        // The catch takes every Throwable, so busy is cleared after both success and failure.
        busy = false
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
    ) {
        // The count sums the cells of all rows, so rows with 3 and 5 cells give "8 titles on the
        // last listing".
        item { Header(busy, error, rows.sumOf { it.cells.size }) }
        // The index is part of the key, so two rows with the same kind and key (for example both
        // "recent:abc") still get distinct keys, "0:recent:abc" and "1:recent:abc".
        itemsIndexed(rows, key = { i, r -> "$i:${r.kind}:${r.key}" }) { _, row ->
            Column(modifier = Modifier.padding(vertical = 8.dp)) {
                Text(
                    text = row.title,
                    color = Ink.text,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
                LazyRow(
                    modifier = Modifier.padding(top = 8.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(row.cells) { cell ->
                        Cell(cell) {
                            // The url is resolved from the cached listing at tap time, not taken
                            // from the cell; if the id is no longer listed or has no url, the tap
                            // does nothing.
                            lookupUrl(ctx, cell.itemId)?.let { onPlay(it, cell.title) }
                        }
                    }
                }
            }
        }
        // Gated on busy so the empty message does not flash while the first load is still running.
        if (!busy && rows.isEmpty()) {
            item {
                EmptyState(
                    "Nothing to show yet",
                    "Open a folder in the library first; the home board is built from the last listing.",
                )
            }
        }
    }
}

/**
 * Scans the cached listing in order and returns the url of the first object whose id matches. It
 * returns null for a missing id, an empty url, non-JSON content or any thrown error. Entries that
 * are not JSON objects are skipped.
 */
internal fun lookupUrl(ctx: Context, itemId: String): String? {
    return try {
        val arr = JSONArray(ShellState.lastListingJson(ctx))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optString yields "" for a missing key, so ifEmpty turns a missing or blank url into
            // null instead of an unplayable empty string.
            if (o.optString("id") == itemId) return o.optString("url").ifEmpty { null }
        }
        null
    } catch (_: Throwable) {
        null
    }
}

@Composable
internal fun Header(busy: Boolean, error: String, itemCount: Int) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "SCORPIO PLAYER",
                color = Ink.text,
                style = MaterialTheme.typography.titleLarge,
            )
            Text(
                text = "  2027",
                color = Ink.accent,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Busy takes precedence over the error, and the error over the count, so a stale error
        // stays hidden while a load is running.
        Text(
            text = if (busy) "reading the library…"
                   else if (error.isNotEmpty()) error
                   else "$itemCount titles on the last listing",
            color = if (error.isNotEmpty()) Ink.danger else Ink.textDim,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun Cell(cell: HomeCell, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(148.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Ink.panel)
            .border(1.dp, Ink.line, RoundedCornerShape(10.dp))
            .clickable(enabled = cell.playable, onClick = onClick)
            .padding(8.dp)
    ) {
        // Poster plate: a dark gradient with a play / dash marker.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(
                    Brush.verticalGradient(listOf(Ink.panelHigh, Ink.background)),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (cell.playable) "▶" else "—",
                color = if (cell.playable) Ink.accent else Ink.textDim,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Text(
            text = cell.title,
            color = Ink.text,
            style = MaterialTheme.typography.bodySmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
        // The bar shows only for strictly partial progress: 0.4 draws a 40% bar, while 0 (not
        // started) and 1 (finished) show nothing.
        if (cell.progressFraction > 0 && cell.progressFraction < 1) {
            LinearProgressIndicator(
                progress = { cell.progressFraction.toFloat() },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp)
                    .height(3.dp),
                color = Ink.accent,
                trackColor = Ink.line,
            )
        }
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(28.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text(text = title, color = Ink.text, style = MaterialTheme.typography.titleMedium)
        Text(
            text = body,
            color = Ink.textDim,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

@Composable
fun PlaceholderThumb(size: Int = 44) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Ink.panelHigh),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "▣", color = Ink.textDim, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Assemble the offline inputs JSON for the home engine: listing files become `items`
 * (each with one spfs source), folders become `library`, and the watch state rides
 * along verbatim under `watch`.
 */
@Throws(JSONException::class)
fun homeInputsFromLastListing(ctx: Context): JSONObject {
    val inputs = JSONObject()
    // Throws JSONException when the cached listing is not a JSON array; HomeScreen catches this
    // and shows its message.
    val items = JSONArray(ShellState.lastListingJson(ctx))
    val watchable = JSONArray()
    val folders = JSONArray()
    for (i in 0 until items.length()) {
        val o = items.optJSONObject(i) ?: continue
        // Only an exact "folder" kind goes to library; any other kind, including a missing one, is
        // treated as a playable file.
        if (o.optString("kind") == "folder") {
            // Folder rows keep their path; the listing's mtime is passed on as `added_ms`.
            folders.put(JSONObject()
                .put("id", o.optString("id"))
                .put("kind", "folder")
                .put("title", o.optString("title"))
                .put("path", o.optString("path"))
                .put("added_ms", o.optLong("mtime_ms", -1)))
        } else {
            // A missing url becomes "", and that same value fills source_url and the source's uri
            // and url.
            val url = o.optString("url")
            watchable.put(JSONObject()
                .put("id", o.optString("id"))
                .put("kind", "file")
                .put("title", o.optString("title"))
                .put("source_url", url)
                .put("added_ms", o.optLong("mtime_ms", -1))
                .put("sources", JSONArray().put(
                    JSONObject()
                        .put("key", "spfs")
                        .put("uri", url)
                        .put("url", url)
                        .put("active", true)
                        .put("content_source", 3)
                )))
        }
    }
    // The engine input has three keys: items holds the file entries, library the folders, and
    // watch the watch state.
    inputs.put("items", watchable)
    inputs.put("library", folders)
    // The watch cache is parsed here as well, so a watch value that is not a JSON array fails the
    // whole build, not just that key.
    inputs.put("watch", JSONArray(ShellState.watchJson(ctx)))
    return inputs
}
