/*
 * Builds the TV home rows from the server's folder listing by listing the start folder and up to
 * eight of its subfolders. Each listing goes through FolderPolicy, and the non-folder entries
 * whose names it keeps are collected. Those entries are saved to ShellState and passed as JSON,
 * with the watch data, to Home.load. Rows with no cells are dropped, and status shows either a
 * title count or the first error found.
 */
package net.ralvimex.scorpioplayer2027.tv

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.FolderPolicy
import net.ralvimex.scorpioplayer2027.engine.Fs
import net.ralvimex.scorpioplayer2027.engine.Home
import net.ralvimex.scorpioplayer2027.engine.HomeRow
import net.ralvimex.scorpioplayer2027.engine.ListingEntry
import org.json.JSONArray
import org.json.JSONObject

private const val MAX_FOLDERS_WALKED = 8

/** Home rows from the start folder listing and its first eight subfolders. */
internal fun loadTvHome(ctx: Context, rows: MutableState<List<HomeRow>>, status: MutableState<String>) {
    val base = Prefs.serverUrl(ctx)
    val start = Prefs.startFolder(ctx)
    val topList = Fs.list(base, start, "")
    val listings = mutableListOf(topList)
    // Only the first MAX_FOLDERS_WALKED directories are listed, in listing order, and their own
    // subfolders are not.
    for (folder in topList.filter { it.isDir }.take(MAX_FOLDERS_WALKED)) listings.add(Fs.list(base, start, folder.name))
    val kept = mutableListOf<ListingEntry>()
    for (listing in listings) {
        val arr = JSONArray()
        for (it in listing) arr.put(
            JSONObject().put("name", it.name).put("path", it.path).put("folder", it.isDir)
                .put("size", it.size).put("mtime_ms", it.mtimeMs).put("url", it.url).put("id", it.id),
        )
        val view = FolderPolicy.apply(arr.toString(), 0, 0)
        val byName = listing.filter { !it.isDir }.associateBy { it.name }
        // Matching is by name against non-folder entries only, so folders the policy keeps are
        // dropped, and a null view keeps nothing from that listing.
        for (item in view?.items ?: emptyList()) byName[item.name]?.let { kept.add(it) }
    }
    // Cache the listing so the row OK play path can find the URL by item id.
    val arr = JSONArray()
    for (e in kept) arr.put(JSONObject().put("id", e.id).put("kind", "file").put("title", e.name)
        .put("source_url", e.url).put("added_ms", e.mtimeMs)
        .put("sources", JSONArray().put(JSONObject().put("key", "spfs").put("uri", e.url).put("url", e.url).put("active", true).put("content_source", 3))))
    ShellState.saveListing(ctx, start, kept)
    val payload = JSONObject().put("items", arr).put("library", JSONArray())
        .put("watch", JSONArray(ShellState.watchJson(ctx)))
    rows.value = Home.load(payload.toString()).filter { it.cells.isNotEmpty() }
    // The error text is taken from Fs.lastError first, then Home.lastError, then a fixed hint.
    status.value = if (rows.value.isEmpty()) {
        // Show the real reason on screen instead of an empty wall.
        Fs.lastError.ifEmpty { Home.lastError }.ifEmpty { "no rows — check the server in Settings" }
    } else "${rows.value.sumOf { it.cells.size }} titles · ↑↓ rows · ←→ titles · OK plays"
}
