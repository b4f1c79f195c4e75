package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Folder-mode bridge to the native engine.
 *
 * list()/parseHtml() run the engine call and immediately marshal the result
 * onto the Kotlin heap, so the returned List is independent of native state.
 * `lastResult` carries the "result" object of the most recent call.
 */
object Fs {
    var lastError: String = ""
        private set
    var lastCode: Int = 0
        private set
    var lastResult: JSONObject? = null   // "result" object of the most recent call
        private set

    /** Passes the user key to the native side. */
    fun setKey(key: String?) { if (SpxNative.isLoaded()) SpxNative.nativeFsSetKey(key) }

    fun list(fullUrl: String, folder: String? = null, relpath: String? = null): List<ListingEntry> {
        if (!SpxNative.isLoaded()) return emptyList()
        // collect reads the engine-owned result, so it runs inside the same lock. Otherwise
        // another call could replace that result between this call and the read.
        return synchronized(EngineLock) { collect(SpxNative.nativeFsList(fullUrl, folder, relpath)) }
    }

    fun parseHtml(html: String, pageUrl: String): List<ListingEntry> {
        if (!SpxNative.isLoaded()) return emptyList()
        return synchronized(EngineLock) { collect(SpxNative.nativeFsParseHtml(html, pageUrl)) }
    }

    private fun collect(rc: Int): List<ListingEntry> {
        lastCode = rc
        // A negative code clears lastResult and returns no items. lastCode still records the raw
        // value.
        if (rc < 0) { lastError = "spfsc_ $rc"; lastResult = null; return emptyList() }
        // Parse the engine-owned result into a Kotlin structure.
        val json = SpxNative.nativeFsResult() ?: return emptyList()
        return try {
            val root = JSONObject(json)
            lastResult = root.optJSONObject("result")
            lastError = root.optString("error", "")
            val items = root.optJSONArray("items") ?: JSONArray()
            val out = ArrayList<ListingEntry>(items.length())
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                // These arguments are positional, so their order must match ListingEntry's
                // constructor.
                out.add(ListingEntry(
                    o.optString("name", ""),
                    o.optString("path", ""),
                    o.optBoolean("folder", false),
                    o.optLong("size", -1),
                    o.optLong("mtime_ms", -1),
                    o.optString("url", ""),
                    o.optString("id", ""),
                ))
            }
            out
        } catch (t: Throwable) { lastError = "listing JSON: ${t.message}"; emptyList() }
    }
}
