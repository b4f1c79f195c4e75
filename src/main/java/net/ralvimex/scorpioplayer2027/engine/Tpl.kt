package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Wrapper over the native `tpl` template engine: renders a bundle page into
 * a typed widget list the UI draws directly.
 */
object Tpl {

    /** True once [init] has mounted the bundle. */
    var isAvailable: Boolean = false
        private set

    /** Last error string (empty if none). */
    var lastError: String = ""
        private set

    /** Mount the bundle. */
    fun init(bundlePath: String, language: String = "en", formFactor: String = "handheld"): Int {
        // Returns early without changing isAvailable or lastError.
        if (!SpxNative.isLoaded()) return -100
        val rc = SpxNative.nativeTplInit(bundlePath, language, formFactor)
        // Overwritten on every call, so a failed re-init clears availability.
        isAvailable = (rc == 0)
        lastError = SpxNative.nativeTplLastError() ?: ""
        return rc
    }

    /** Number of compiled templates, or -1 if the library isn't loaded. */
    fun templateCount(): Int =
        if (SpxNative.isLoaded()) SpxNative.nativeTplTemplateCount() else -1

    /**
     * Render a page into typed widgets. Empty if the library isn't loaded or
     * the render failed; in the latter case `lastError` explains why.
     */
    fun render(template: String, page: String? = null): List<Widget> {
        if (!SpxNative.isLoaded()) return emptyList()
        // ONE lock around the paired json+error calls — see EngineLock. The
        // error read stays inside so a concurrent render can't steal it.
        val (json, err) = synchronized(EngineLock) {
            val j = SpxNative.nativeTplRender(template, page)
            j to (SpxNative.nativeTplLastError() ?: "")
        }
        if (json == null) {
            // A placeholder keeps lastError non-empty after a failed render.
            lastError = if (err.isEmpty()) "render returned null" else err
            return emptyList()
        }
        // On success this takes whatever the native side reported, possibly "".
        lastError = err
        return try {
            val arr = JSONArray(json)
            (0 until arr.length()).map { toWidget(arr.getJSONObject(it)) }
        } catch (t: Throwable) {
            // A single malformed widget discards the whole list.
            lastError = "render JSON: ${t.message}"; emptyList()
        }
    }

    private fun toWidget(o: JSONObject): Widget {
        // A missing "values" array yields an empty list.
        val a = o.optJSONArray("values") ?: JSONArray()
        val values = (0 until a.length()).map { j ->
            val v = a.getJSONObject(j)
            WidgetValue(
                key = v.optString("key", ""),
                type = v.optString("type", ""),
                display = v.optString("display", "").trim(),
                default = v.optString("default", ""),
                enabled = v.optString("enabled", "True").equals("True", ignoreCase = true),
            )
        }
        // Only key, display, text, subtitle and section are trimmed. `default` reads the JSON
        // key "default", and a missing depth becomes 0.
        return Widget(
            kind = o.optString("kind", ""),
            key = o.optString("key", "").trim(),
            type = o.optString("type", ""),
            display = o.optString("display", "").trim(),
            text = o.optString("text", "").trim(),
            subtitle = o.optString("subtitle", "").trim(),
            default = o.optString("default", ""),
            path = o.optString("path", ""),
            handler = o.optString("handler", ""),
            hasGroup = o.optBoolean("has_group", false),
            groupKey = o.optString("group_key", ""),
            section = o.optString("section", "").trim(),
            values = values,
            depth = o.optInt("depth", 0),
        )
    }
}
