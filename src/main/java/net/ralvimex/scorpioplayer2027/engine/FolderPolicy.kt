package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge to the native folder policy engine.
 */
object FolderPolicy {

    var lastError: String = ""
        private set

    /**
     * Apply the folder policy to a listing JSON.
     * Returns null if native policy is unavailable or input is invalid —
     * the caller should fall back to the raw listing in that case.
     */
    fun apply(listingJson: String, sortBy: Int = 0, desc: Int = 0): FolderView? {
        if (!SpxNative.isLoaded()) return null
        // The shared lock keeps this call from overlapping Fs listing calls. A null native result
        // returns null and leaves lastError unchanged.
        val raw = synchronized(EngineLock) { SpxNative.nativeFolderApply(listingJson, sortBy, desc) } ?: return null
        return try {
            val o = JSONObject(raw)
            // This is overwritten on every parsed result, so a result without "error" clears the
            // previous message.
            lastError = o.optString("error", "")
            val itemsJson = o.optJSONArray("items") ?: JSONArray()
            val items = ArrayList<FolderItem>(itemsJson.length())
            for (i in 0 until itemsJson.length()) {
                val it = itemsJson.getJSONObject(i)
                items.add(FolderItem(
                    name = it.optString("name", ""),
                    kind = it.optInt("kind_id", -1),
                    kindName = it.optString("kind", ""),
                    size = it.optLong("size", -1),
                    mtimeMs = it.optLong("mtime_ms", -1),
                    id = it.optString("id", "")
                ))
            }
            // Missing counters default to zero, and a missing action defaults to 5.
            FolderView(
                action = o.optInt("action", 5),
                actionName = o.optString("action_name", ""),
                visibleFiles = o.optInt("visible_files", 0),
                hiddenFiles = o.optInt("hidden_files", 0),
                items = items
            )
        } catch (t: Throwable) {
            // Any parse failure lands here, including an entry in items that is not an object, and
            // it makes apply return null.
            lastError = "folder JSON: ${t.message}"
            null
        }
    }
}
