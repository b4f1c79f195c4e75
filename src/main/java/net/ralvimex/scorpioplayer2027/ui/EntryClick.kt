/*
 * Turns a click on a listing entry into navigation to a child path or playback of its URL.
 */
package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.ListingEntry

// ------------------------------------------------------------
// Click routing for a listing entry: folders navigate, files play.
// ------------------------------------------------------------
class EntryClick(
  private val entry: ListingEntry,
  private val path: String,
  private val onPath: (String) -> Unit,
  private val onPlay: (String, String) -> Unit
) : () -> Unit {
  override fun invoke() {
    if (entry.isDir) {
      // At the root the path is empty, so "Music" gives "Music", not "/Music"; under "a" it gives
      // "a/Music".
      val newPath = if (path.isEmpty()) entry.name else "$path/${entry.name}"
      onPath(newPath)
    } else {
      onPlay(entry.url, entry.name)
    }
  }
}
