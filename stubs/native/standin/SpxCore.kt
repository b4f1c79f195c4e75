// Stand-in for libspx.so (the maker's native engine library, which can't be had here), part 1:
// the engine report, transport binding, folder listing over HTTP directory indexes, the folder
// policy, home rows and the Android keycode mapping. spx.c forwards SpxNative's natives here.
package standin

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import net.ralvimex.scorpioplayer2027.data.Transport
import org.json.JSONArray
import org.json.JSONObject

object SpxCore {
    const val VERSION = "standin-1.0"
    private val PARTS = listOf("core" to "standin.SpxCore", "templates" to "standin.SpxTpl",
        "remote" to "standin.SpxRemote", "agent" to "standin.SpxAgent")

    @Volatile private var bound = false
    @Volatile private var key = ""
    @Volatile private var result = JSONObject().put("items", JSONArray()).put("error", "").toString()

    /** One entry per part of the stand-in: a part is ok when its class is there. */
    @JvmStatic fun nativeLoad(): String {
        val engines = JSONArray()
        var ok = true
        for ((name, cls) in PARTS) {
            val err = runCatching { Class.forName(cls); "" }.getOrElse { "missing: $it" }
            ok = ok && err.isEmpty()
            engines.put(JSONObject().put("name", "spx-standin-$name").put("ok", err.isEmpty())
                .put("version", VERSION).put("error", err))
        }
        return JSONObject().put("ok", ok).put("engines", engines).toString()
    }

    /** From now on HTTP goes through the app's transport (data.Transport.fetch). */
    @JvmStatic fun nativeBindTransport(): Boolean { bound = true; return true }

    /** GET [url] through the bound transport: the body, or a failure code with its reason. */
    fun get(url: String): Pair<Int, String> {
        if (!bound) return -10 to "transport not bound"
        val (status, b64, err) = Transport.fetch("GET", url, null, null)
        val code = status.toIntOrNull() ?: 0
        if (code == 0) return -2 to "transport: $err"
        if (code !in 200..299) return -3 to "HTTP $code for $url"
        return code to String(Base64.getDecoder().decode(b64), Charsets.UTF_8)
    }

    /** The server key, sent as the `key` query parameter of listing requests. */
    @JvmStatic fun nativeFsSetKey(k: String?): Int { key = k.orEmpty(); return 0 }

    @JvmStatic fun nativeFsList(fullUrl: String?, folder: String?, relpath: String?): Int {
        val segs = (folder.orEmpty().split('/') + relpath.orEmpty().split('/')).filter { it.isNotEmpty() }
        val page = fullUrl.orEmpty().trimEnd('/') + "/" +
            segs.joinToString("") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") + "/" } +
            (if (key.isNotEmpty()) "?key=" + URLEncoder.encode(key, "UTF-8") else "")
        val (rc, body) = get(page)
        if (rc < 0) return fail(rc, body)
        return parse(body, page.substringBefore('?'), folder.orEmpty(), relpath.orEmpty())
    }

    @JvmStatic fun nativeFsParseHtml(html: String?, pageUrl: String?): Int =
        parse(html.orEmpty(), pageUrl.orEmpty(), "", "")

    @JvmStatic fun nativeFsResult(): String = result

    private fun fail(rc: Int, why: String): Int {
        result = JSONObject().put("items", JSONArray()).put("result", JSONObject().put("rc", rc))
            .put("error", why).toString()
        return rc
    }

    private val LINK = Regex("""<a\s+href="([^"]+)"[^>]*>.*?</a>([^<\n]*)""", RegexOption.IGNORE_CASE)
    private val TAIL = Regex("""(\d{1,2}-\w{3}-\d{4} \d{2}:\d{2})\s+(\d+|-)""")

    /** Entries of an HTTP directory index (python http.server, nginx autoindex): one per link
     *  below the page; size and date where the index shows them, else -1. */
    private fun parse(html: String, pageUrl: String, folder: String, relpath: String): Int {
        val base = runCatching { URI(if (pageUrl.endsWith("/")) pageUrl else "$pageUrl/") }
            .getOrElse { return fail(-4, "bad page url $pageUrl") }
        val items = JSONArray()
        for (m in LINK.findAll(html)) {
            val href = m.groupValues[1]
            if (href.startsWith("?") || href.startsWith("/") || href.startsWith("..") || href.contains("://")) continue
            val isDir = href.endsWith("/")
            val name = URLDecoder.decode(href.trimEnd('/'), "UTF-8")
            if (name.isEmpty() || name.contains('/')) continue
            val tail = TAIL.find(m.groupValues[2])
            val mtime = tail?.let { runCatching {
                java.text.SimpleDateFormat("dd-MMM-yyyy HH:mm", Locale.US).parse(it.groupValues[1])!!.time }.getOrNull() } ?: -1L
            val size = tail?.groupValues?.get(2)?.toLongOrNull() ?: -1L
            val url = base.resolve(href).toString()
            items.put(JSONObject().put("name", name)
                .put("path", (if (relpath.isEmpty()) "" else "$relpath/") + name)
                .put("folder", isDir).put("size", if (isDir) -1L else size).put("mtime_ms", mtime)
                .put("url", url).put("id", idOf(url)))
        }
        result = JSONObject().put("items", items).put("result", JSONObject().put("folder", folder)
            .put("path", relpath).put("url", pageUrl).put("count", items.length())).put("error", "").toString()
        return items.length()
    }

    private fun idOf(url: String): String =
        MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    // --- folder policy ------------------------------------------------------------------

    private val VIDEO = setOf("mp4", "mkv", "avi", "mov", "webm", "m4v", "ts", "mpg", "mpeg", "wmv")
    private val AUDIO = setOf("mp3", "wav", "flac", "aac", "ogg", "oga", "opus", "m4a", "aif", "aiff", "au", "wma")

    /** kind id and name of a playable file, or null for one the player doesn't take. */
    private fun kindOf(name: String): Pair<Int, String>? = when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        in VIDEO -> 1 to "video"
        in AUDIO -> 2 to "audio"
        else -> null
    }

    private fun playable(name: String) = !name.startsWith(".") && kindOf(name) != null

    /** Playable files sorted by name (0), size (1) or mtime (2); hidden and non-media files
     *  are counted as filtered; folders are left to the caller. The action names what the
     *  folder as a whole offers. null for a listing that isn't a JSON array. */
    @JvmStatic fun nativeFolderApply(listingJson: String?, sortBy: Int, desc: Int): String? {
        val arr = runCatching { JSONArray(listingJson ?: "") }.getOrElse { return null }
        val files = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { !it.optBoolean("folder") }
        val playable = files.filter { playable(it.optString("name")) }
        val cmp: Comparator<JSONObject> = when (sortBy) {
            1 -> compareBy { it.optLong("size", -1) }
            2 -> compareBy { it.optLong("mtime_ms", -1) }
            else -> compareBy { it.optString("name").lowercase(Locale.ROOT) }
        }
        val items = JSONArray()
        for (f in playable.sortedWith(if (desc != 0) cmp.reversed() else cmp)) {
            val (kid, kname) = kindOf(f.optString("name"))!!
            items.put(JSONObject().put("name", f.optString("name")).put("kind_id", kid).put("kind", kname)
                .put("size", f.optLong("size", -1)).put("mtime_ms", f.optLong("mtime_ms", -1)).put("id", f.optString("id")))
        }
        val (action, actionName) = when (items.length()) {
            0 -> 0 to "NOTHING_PLAYABLE"; 1 -> 1 to "SINGLE_TITLE"; else -> 2 to "TITLE_LIST"
        }
        return JSONObject().put("action", action).put("action_name", actionName)
            .put("visible_files", items.length()).put("hidden_files", files.size - playable.size)
            .put("items", items).put("error", "").toString()
    }

    // --- home rows ------------------------------------------------------------------------

    private const val RECENT_CAP = 20

    /** Rows from the home inputs (items, library, watch): continue watching (titles part way
     *  through, newest first), recently added (playable titles by added_ms, capped) and folders. */
    @JvmStatic fun nativeHome(inputsJson: String?): String {
        val inputs = runCatching { JSONObject(inputsJson ?: "") }.getOrElse {
            return JSONObject().put("rows", JSONArray()).put("error", "inputs JSON: ${it.message}").toString()
        }
        fun list(k: String) = inputs.optJSONArray(k)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
        val items = list("items").associateBy { it.optString("id") }
        val rows = JSONArray()
        fun row(key: String, title: String, kind: Int, cells: List<JSONObject>, truncated: Boolean) {
            if (cells.isNotEmpty()) rows.put(JSONObject().put("key", key).put("title", title).put("kind", kind)
                .put("truncated", if (truncated) 1 else 0).put("cells", JSONArray(cells)))
        }
        fun cell(o: JSONObject, playable: Boolean, kind: Int) = JSONObject().put("item_id", o.optString("id"))
            .put("title", o.optString("title")).put("playable", if (playable) 1 else 0).put("kind", kind)
            .put("resume_action", 0).put("progress_fraction", 0.0)

        val partWay = list("watch").mapNotNull { w ->
            val item = items[w.optString("item_id")] ?: return@mapNotNull null
            val dur = w.optDouble("duration_s", 0.0)
            val f = if (dur > 0) w.optDouble("position_s", 0.0) / dur else 0.0
            if (f <= 0.0 || f >= 0.95) null
            else w.optLong("updated_ms") to cell(item, true, 1).put("resume_action", 1).put("progress_fraction", f)
        }.sortedByDescending { it.first }.map { it.second }
        row("continue", "Continue watching", 1, partWay, false)

        val recent = items.values.filter { playable(it.optString("title")) }.sortedByDescending { it.optLong("added_ms", -1) }
        row("recent", "Recently added", 2, recent.take(RECENT_CAP).map { cell(it, true, 1) }, recent.size > RECENT_CAP)
        row("folders", "Folders", 3, list("library").map { cell(it, false, 2) }, false)
        return JSONObject().put("rows", rows).put("error", "").toString()
    }

    // --- keycode mapping ------------------------------------------------------------------

    /** Android KeyEvent keycodes to engine actions; null for a key with no action. */
    @JvmStatic fun nativeTplActionFromAndroidKeycode(keyCode: Int): String? = when (keyCode) {
        19 -> "nav_up"; 20 -> "nav_down"; 21 -> "nav_left"; 22 -> "nav_right"
        23, 66 -> "confirm"; 4 -> "back"
        85 -> "play_pause"; 126 -> "play"; 127 -> "pause"; 86 -> "stop"
        90 -> "fast_forward"; 89 -> "rewind"
        else -> null
    }
}
