// Stand-in for libspx.so (the maker's native engine library, which can't be had here), part 2:
// the template engine over the bundle asset (its plain-text format is described at the top of
// src/main/assets/runtimetemplatebundle.txt), rendering pages to widget JSON, and the TV focus
// ring over a page. spx.c forwards SpxNative's nativeTpl* natives here.
package standin

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object SpxTpl {
    private class Node(val section: Boolean, val type: String, val key: String, val display: String,
                       val subtitle: String, val attrs: Map<String, String>, val sectionTitle: String)
    private class Page(val id: String, val title: String, val nodes: MutableList<Node> = ArrayList())

    private var templates: Map<String, List<Page>> = emptyMap()
    private var lastError = ""
    private var formFactor = "handheld"
    /** Values changed through the focus ring, by path. */
    private val values = HashMap<String, String>()

    @Synchronized @JvmStatic fun nativeTplInit(bundlePath: String?, language: String?, ff: String?): Int {
        val f = File(bundlePath.orEmpty())
        if (!f.isFile) return err(-1, "bundle not found: '${bundlePath.orEmpty()}'")
        val out = LinkedHashMap<String, MutableList<Page>>()
        var section = ""
        f.readLines().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val pages = out.values.lastOrNull()
            val parts = line.split('|').map { it.trim() }
            when {
                line.startsWith("template ") -> out[line.removePrefix("template ").trim()] = ArrayList()
                pages == null -> return err(-2, "line ${i + 1}: no template started")
                line.startsWith("page ") -> { pages.add(Page(parts[0].removePrefix("page ").trim(), parts.getOrElse(1) { "" })); section = "" }
                pages.isEmpty() -> return err(-2, "line ${i + 1}: no page started")
                parts[0] == "section" -> { section = parts.getOrElse(1) { "" }; pages.last().nodes.add(Node(true, "Section", "", section, "", emptyMap(), section)) }
                parts.size < 3 -> return err(-2, "line ${i + 1}: an item needs TYPE | KEY | DISPLAY")
                else -> pages.last().nodes.add(Node(false, parts[0], parts[1], parts[2], parts.getOrElse(3) { "" },
                    parts.drop(4).filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') }, section))
            }
        }
        if (out.isEmpty()) return err(-2, "no template in $bundlePath")
        templates = out; formFactor = ff ?: "handheld"; values.clear(); ring = emptyList(); stack.clear()
        lastError = ""
        return 0
    }

    private fun err(rc: Int, msg: String): Int { lastError = msg; return rc }

    @JvmStatic fun nativeTplLastError(): String = lastError
    @JvmStatic fun nativeTplTemplateCount(): Int = templates.size

    @JvmStatic fun nativeTplSetFormFactor(ff: String?): Int {
        if (ff != "tv" && ff != "handheld") return err(-3, "unknown form factor '$ff'")
        formFactor = ff; return 0
    }

    /** The page named by the last segment of [pagePath] (the root for null or empty). */
    private fun page(template: String?, pagePath: String?): Page? {
        val pages = templates[template.orEmpty()] ?: run { lastError = "unknown template '$template'"; return null }
        val id = pagePath.orEmpty().substringAfterLast('/')
        return (if (id.isEmpty()) pages.firstOrNull() else pages.firstOrNull { it.id == id })
            ?: run { lastError = "no page '$id' in $template"; null }
    }

    private fun pathOf(pagePath: String?, n: Node) = if (pagePath.isNullOrEmpty()) n.key else "$pagePath/${n.key}"
    private fun valueOf(path: String, n: Node) = values[path] ?: n.attrs["default"].orEmpty()

    private fun valuesOf(n: Node): List<Triple<String, String, Boolean>> =
        n.attrs["values"].orEmpty().split(',').filter { it.isNotEmpty() }.map { v ->
            val on = !v.startsWith("!")
            Triple(v.removePrefix("!").substringBefore(':'), v.substringAfter(':', v.removePrefix("!")), on)
        }

    @Synchronized @JvmStatic fun nativeTplRender(template: String?, pagePath: String?): String? {
        val p = page(template, pagePath) ?: return null
        val depth = pagePath.orEmpty().split('/').count { it.isNotEmpty() }
        val out = JSONArray()
        for (n in p.nodes) {
            if (n.section) { out.put(JSONObject().put("kind", "section").put("type", "Section").put("display", n.display)
                .put("section", n.display).put("depth", depth)); continue }
            val path = pathOf(pagePath, n)
            val def = n.attrs["default"].orEmpty()
            out.put(JSONObject().put("kind", "item").put("key", n.key).put("type", n.type).put("display", n.display)
                .put("text", valueOf(path, n)).put("subtitle", n.subtitle).put("default", def).put("path", path)
                .put("handler", n.attrs["handler"].orEmpty()).put("has_group", n.attrs.containsKey("group"))
                .put("group_key", n.attrs["group"].orEmpty()).put("section", n.sectionTitle).put("depth", depth)
                .put("values", JSONArray(valuesOf(n).map { (k, d, on) -> JSONObject().put("key", k).put("type", "value")
                    .put("display", d).put("default", if (k == def) "True" else "False").put("enabled", if (on) "True" else "False") })))
        }
        lastError = ""
        return out.toString()
    }

    // --- focus ring ---------------------------------------------------------------------

    private var ringTemplate = ""
    private var ring: List<Node> = emptyList()
    private var focus = 0
    /** Page paths entered from the ring's root, innermost last. */
    private val stack = ArrayList<String>()
    private fun pagePath() = stack.lastOrNull()

    private fun buildRing(template: String, pagePath: String?): Int {
        val p = page(template, pagePath) ?: return -1
        ringTemplate = template; ring = p.nodes.toList()
        focus = ring.indexOfFirst { !it.section }.coerceAtLeast(0)
        return ring.size
    }

    @Synchronized @JvmStatic fun nativeTplFocusBuild(template: String?, page: String?): Int {
        stack.clear(); page?.takeIf { it.isNotEmpty() }?.let { stack.add(it) }
        return buildRing(template.orEmpty(), page)
    }

    @JvmStatic fun nativeTplFocusCount(): Int = ring.size
    @JvmStatic fun nativeTplFocusIndex(): Int = focus
    @JvmStatic fun nativeTplNavDepth(): Int = stack.size

    @Synchronized @JvmStatic fun nativeTplFocusField(i: Int, field: String?): String? {
        val n = ring.getOrNull(i) ?: return null
        return when (field) {
            "type" -> n.type; "display" -> n.display; "path" -> if (n.section) "" else pathOf(pagePath(), n)
            "text" -> if (n.section) "" else valueOf(pathOf(pagePath(), n), n)
            "child_page" -> n.attrs["group"].orEmpty(); "row" -> i.toString(); "col" -> "0"
            else -> null
        }
    }

    /** Focus the item nearest to [i] in the direction of travel, skipping section headers. */
    @Synchronized @JvmStatic fun nativeTplFocusSet(i: Int): Int {
        if (ring.isEmpty()) return -1
        val step = if (i < focus) -1 else 1
        var j = i.coerceIn(0, ring.size - 1)
        while (j in ring.indices && ring[j].section) j += step
        if (j !in ring.indices) return 1
        focus = j; return 0
    }

    /** nav_up / nav_down move; confirm enters a PageGroup, flips a toggle or steps a value;
     *  back leaves a sub-page. 0 when something changed, 1 when nothing could, -1 for an
     *  unknown action. */
    @Synchronized @JvmStatic fun nativeTplFocusApply(action: String?): Int {
        val n = ring.getOrNull(focus)
        return when (action) {
            "nav_down" -> nativeTplFocusSet(focus + 1)
            "nav_up" -> if (focus == 0) 1 else nativeTplFocusSet(focus - 1)
            "back" -> if (stack.isEmpty()) 1 else { stack.removeAt(stack.size - 1); buildRing(ringTemplate, pagePath()); 0 }
            "confirm" -> when {
                n == null || n.section -> 1
                n.attrs.containsKey("group") -> {
                    val child = (pagePath()?.let { "$it/" } ?: "") + n.attrs["group"]
                    if (buildRing(ringTemplate, child) < 0) -1 else { stack.add(child); 0 }
                }
                n.type == "ToggleSwitch" -> { val p = pathOf(pagePath(), n)
                    values[p] = if (valueOf(p, n).equals("True", true)) "False" else "True"; 0 }
                n.type.startsWith("MultiValue") -> {
                    val p = pathOf(pagePath(), n)
                    val on = valuesOf(n).filter { it.third }.map { it.first }
                    if (on.isEmpty()) 1 else { values[p] = on[(on.indexOf(valueOf(p, n)) + 1) % on.size]; 0 }
                }
                else -> 1
            }
            else -> err(-1, "unknown action '$action'")
        }
    }
}
