/*
 * Lists a folder under the saved server URL and start folder, then publishes the entries and the
 * listing error into Compose state. A non-empty listing is saved for Home, re-encoded as a JSON
 * array and passed to FolderPolicy, whose error, if any, replaces the listing error.
 */
package net.ralvimex.scorpioplayer2027.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.FolderPolicy
import net.ralvimex.scorpioplayer2027.engine.FolderView
import net.ralvimex.scorpioplayer2027.engine.Fs
import net.ralvimex.scorpioplayer2027.engine.ListingEntry
import org.json.JSONArray
import org.json.JSONObject

// Lists the folder, publishes entries and errors, and derives the policy view
// from the listing serialized as JSON.
internal fun loadFolder(
  ctx: Context,
  path: String,
  error: MutableState<String>,
  entries: MutableState<List<ListingEntry>>,
  view: MutableState<FolderView?>
) {
  val base = Prefs.serverUrl(ctx)
  val start = Prefs.startFolder(ctx)

  val list = Fs.list(base, start, path)

  error.value = Fs.lastError
  entries.value = list

  if (list.isNotEmpty()) {
    // Home's board is built from the last listing opened here.
    ShellState.saveListing(ctx, if (path.isEmpty()) start else "$start/$path", list)
    val arr = JSONArray()
    // Each entry becomes one JSON object, in listing order.
    for (e in list) {
      arr.put(
        JSONObject()
          .put("name", e.name)
          .put("path", e.path)
          .put("folder", e.isDir)
          .put("size", e.size)
          .put("mtime_ms", e.mtimeMs)
          .put("url", e.url)
          .put("id", e.id)
      )
    }
    view.value = FolderPolicy.apply(arr.toString(), 0, 0)
    if (FolderPolicy.lastError.isNotEmpty()) error.value = FolderPolicy.lastError
  } else {
    // An empty listing clears the view, so the previous folder's view is not left showing.
    view.value = null
  }
}
