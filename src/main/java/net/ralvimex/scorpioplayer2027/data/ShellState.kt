/*
 * Persists two pieces of shell state as JSON text in a private SharedPreferences file: a list of
 * watch-progress records keyed by item id, and the last saved folder listing with its folder name.
 * recordProgress parses the stored array, replaces or appends one item's record, keeps only the
 * tail of 50 and writes it back, while watchJson and clearWatch expose and reset that list.
 * saveListing overwrites the listing, and findIdByUrl and urlForId scan it to map between an
 * entry's url and its id.
 */
package net.ralvimex.scorpioplayer2027.data

import android.content.Context
import net.ralvimex.scorpioplayer2027.engine.ListingEntry
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shell-owned state: watch progress + last-folder listing.
 * Stored as JSON lists in a dedicated SharedPreferences file "shellstate".
 */
object ShellState {
    private const val FILE = "shellstate"
    private fun p(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    // ---------------- watch progress ----------------

    /** item_id -> {position_s, duration_s, updated_ms}. Last 50 kept. */
    fun recordProgress(c: Context, itemId: String, positionS: Double, durationS: Double) {
        // Empty ids and zero or negative durations are ignored, so no stored record has a
        // non-positive duration.
        if (itemId.isEmpty() || durationS <= 0.0) return
        val prefs = p(c)
        // Unparsable stored text falls back to an empty list, which the write below then replaces.
        val arr = try { JSONArray(prefs.getString("watch", "[]")) } catch (_: Throwable) { JSONArray() }
        // Rebuild, replacing an existing entry for the item in place.
        val out = JSONArray()
        // An updated item keeps its old slot, so the array is ordered by first recording, not by
        // latest update.
        var replaced = false
        for (i in 0 until arr.length()) {
            // Elements that are not objects are dropped from the rebuilt list.
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("item_id") == itemId) {
                out.put(JSONObject().put("item_id", itemId).put("position_s", positionS)
                    .put("duration_s", durationS).put("updated_ms", System.currentTimeMillis()))
                replaced = true
            } else {
                out.put(o)
            }
        }
        if (!replaced) {
            out.put(JSONObject().put("item_id", itemId).put("position_s", positionS)
                .put("duration_s", durationS).put("updated_ms", System.currentTimeMillis()))
        }
        // Cap at the last 50 (tail of the array).
        val trimmed = JSONArray()
        // With 53 entries from is 3, keeping indices 3 to 52; an item just updated in place near
        // the head can still be cut here.
        val from = maxOf(0, out.length() - 50)
        for (i in from until out.length()) trimmed.put(out.get(i))
        prefs.edit().putString("watch", trimmed.toString()).apply()
    }

    fun watchJson(c: Context): String = p(c).getString("watch", "[]") ?: "[]"

    fun clearWatch(c: Context) = p(c).edit().remove("watch").apply()

    // ---------------- last-folder listing ----------------

    /** Persist the last opened listing together with its folder. */
    fun saveListing(c: Context, folder: String, entries: List<ListingEntry>) {
        val arr = JSONArray()
        for (e in entries) arr.put(JSONObject()
            .put("id", e.id).put("kind", if (e.isDir) "folder" else "file")
            .put("title", e.name).put("path", e.path).put("size", e.size)
            .put("mtime_ms", e.mtimeMs).put("url", e.url))
        // Listing and folder are written in one edit, so they are saved together and always
        // replace the previous pair.
        p(c).edit().putString("last_listing", arr.toString()).putString("last_folder", folder).apply()
    }

    fun lastListingJson(c: Context): String = p(c).getString("last_listing", "[]") ?: "[]"

    fun lastFolder(c: Context): String = p(c).getString("last_folder", "") ?: ""

    /**
     * Becomes true once any listing is saved, even an empty one.
     */
    fun hasListing(c: Context): Boolean = p(c).contains("last_listing")

    /** Find a file id by its URL in the last saved listing. */
    fun findIdByUrl(c: Context, url: String): String? {
        try {
            val arr = JSONArray(lastListingJson(c))
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The first entry with a matching url wins; if it has no id, optString yields an
                // empty string rather than null.
                if (o.optString("url") == url) return o.optString("id")
            }
        } catch (_: Throwable) {}
        return null
    }

    fun urlForId(c: Context, itemId: String): String? {
        try {
            val arr = JSONArray(lastListingJson(c))
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (o.optString("id") == itemId) {
                    // An entry with no url gives null, the same result as an unknown id.
                    val u = o.optString("url"); return if (u.isEmpty()) null else u
                }
            }
        } catch (_: Throwable) {}
        return null
    }
}
