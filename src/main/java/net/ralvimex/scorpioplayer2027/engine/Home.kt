/*
 * Parses the native engine's home-screen reply into HomeRow and HomeCell lists. load sends the
 * input JSON to the engine, reads the rows array and hands each object to toRow, which maps its
 * cells. Absent fields take defaults, and lastError holds the reply's error text or a parse
 * failure message.
 */
package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Home screen rows, built by the native engine from the [load] input JSON
 * and parsed into [HomeRow]s.
 */
object Home {

    /** Diagnose string from the most recent [load] (empty if fine). */
    var lastError: String = ""
        private set

    /**
     * Returns an empty list when the engine isn't loaded, the native call gives null, or the reply
     * fails to parse.
     */
    fun load(inputsJson: String): List<HomeRow> {
        if (!SpxNative.isLoaded()) return emptyList()
        // The native call runs only while EngineLock is held.
        val json = synchronized(EngineLock) {
            SpxNative.nativeHome(inputsJson)
        } ?: return emptyList()
        return try {
            val root = JSONObject(json)
            // Rows are still parsed when the reply also reports an error.
            lastError = root.optString("error", "")
            val rows = root.optJSONArray("rows") ?: JSONArray()
            (0 until rows.length()).map { i -> toRow(rows.getJSONObject(i)) }
        } catch (t: Throwable) {
            lastError = "home JSON: ${t.message}"
            emptyList()
        }
    }

    private fun toRow(o: JSONObject): HomeRow {
        val cells = o.optJSONArray("cells") ?: JSONArray()
        return HomeRow(
            key = o.optString("key", ""),
            title = o.optString("title", ""),
            kind = o.optInt("kind", -1),
            truncated = o.optInt("truncated", 0) != 0,
            cells = (0 until cells.length()).map { i ->
                val c = cells.getJSONObject(i)
                // An empty poster_url becomes null, and a JSON null year stays null: {"year":null}
                // gives null, not 0.
                HomeCell(
                    itemId = c.optString("item_id", ""),
                    title = c.optString("title", ""),
                    posterUrl = c.optString("poster_url", "").ifEmpty { null },
                    playable = c.optInt("playable", 0) != 0,
                    resumeAction = c.optInt("resume_action", 0),
                    progressFraction = c.optDouble("progress_fraction", 0.0),
                    kind = c.optInt("kind", -1),
                    year = if (c.isNull("year")) null else c.optInt("year", 0),
                )
            },
        )
    }
}
