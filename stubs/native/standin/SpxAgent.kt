// Stand-in for libspx.so (the maker's native engine library, which can't be had here), part 4:
// the local agent server. It binds bind_host:port from the config JSON (port 0 takes a free one)
// and hands every request to the app's control door, AgentControlBridge.call / .capture.
//
//   POST /api/v1/<op>        arguments as a JSON object (below); reply: the door's JSON, its rc
//                            as the HTTP status (0 → 200, bad request → 400, not found → 404,
//                            wrong state → 409, not implemented → 501, other → 500)
//   GET  /api/v1/capture?which=ui|frame   a PNG of the window or of the video frame
//   POST /api/v1/pair/verify {"code":"123456"}   a live pairing code → {"token":…} (Bearer)
//   POST /mcp                JSON-RPC 2.0 (initialize, tools/list, tools/call) when enable_mcp
// With require_auth every other route needs "Authorization: Bearer TOKEN" (else 401); with
// read_only the mutating ops answer 403.
// Arguments by op (the door's a, b, num, i1, i2): open {url, options}; set_playing {playing}
// (absent toggles); seek {seconds, accurate}; set_rate {rate}; set_volume {volume, muted};
// select_track {kind, index}; jump_chapter {index}; browse {source, path}; custom_action
// {action, args}; get_logs {limit}; menu_invoke {handler, args}; tpl_render {template,
// page_index}; tpl_click {path, value}; sub_* {a, b}. spx.c forwards nativeAgent* here.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import net.ralvimex.scorpioplayer2027.agent.AgentControlBridge
import org.json.JSONArray
import org.json.JSONObject

object SpxAgent {
    private val OPS = listOf("open", "get_state", "set_playing", "seek", "set_rate", "set_volume", "get_tracks",
        "select_track", "get_chapters", "jump_chapter", "get_home", "get_sources", "browse", "custom_action",
        "get_logs", "sub_load", "sub_set_delay", "sub_search", "menu_invoke", "tpl_render", "tpl_click")
    private val MUTATING = setOf("open", "set_playing", "seek", "set_rate", "set_volume", "select_track",
        "jump_chapter", "custom_action", "menu_invoke", "tpl_click", "sub_load", "sub_set_delay")
    /** Argument names for the door's slots a, b, num, i1, i2 (null: unused). */
    private val ARGS = mapOf(
        "open" to listOf("url", "options"), "set_playing" to listOf(null, null, null, "playing"),
        "seek" to listOf(null, null, "seconds", "accurate"), "set_rate" to listOf(null, null, "rate"),
        "set_volume" to listOf(null, null, null, "volume", "muted"), "select_track" to listOf("kind", null, null, "index"),
        "jump_chapter" to listOf(null, null, null, "index"), "browse" to listOf("source", "path"),
        "custom_action" to listOf("action", "args"), "get_logs" to listOf(null, null, null, "limit"),
        "menu_invoke" to listOf("handler", "args"), "tpl_render" to listOf("template", null, null, "page_index"),
        "tpl_click" to listOf("path", "value"), "sub_load" to listOf("a", "b"), "sub_set_delay" to listOf("a", "b"),
        "sub_search" to listOf("a", "b"))

    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var config = JSONObject()
    private var error = ""
    private val requests = AtomicLong()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val codes = ConcurrentHashMap<String, Long>()

    /** null when the control door answers, else why not. */
    @JvmStatic fun nativeAgentBind(): String? = runCatching {
        AgentControlBridge::class.java.getMethod("call", String::class.java, ByteArray::class.java,
            ByteArray::class.java, Double::class.java, Int::class.java, Int::class.java); null
    }.getOrElse { "control door unreachable: $it" }

    @Synchronized @JvmStatic fun nativeAgentStart(configJson: ByteArray?): String {
        nativeAgentStop()
        config = runCatching { JSONObject(String(configJson ?: ByteArray(0))) }.getOrElse { error = "config JSON: ${it.message}"; return nativeAgentStatus() }
        error = ""
        try {
            server = HttpServer.create(InetSocketAddress(config.optString("bind_host", "127.0.0.1"), config.optInt("port", 0)), 16).apply {
                executor = Executors.newCachedThreadPool { r -> Thread(r, "spctl-http").apply { isDaemon = true } }
                createContext("/") { ex -> runCatching { handle(ex) }.onFailure { send(ex, 500, err(it.toString())) }; ex.close() }
                start()
            }
        } catch (t: Throwable) { error = "bind ${config.optString("bind_host")}:${config.optInt("port")}: ${t.message}" }
        return nativeAgentStatus()
    }

    @Synchronized @JvmStatic fun nativeAgentStop() { server?.stop(0); server = null }

    @JvmStatic fun nativeAgentStatus(): String {
        val s = server
        return JSONObject().put("running", s != null).put("bound_port", s?.address?.port ?: config.optInt("port", 0))
            .put("bind_host", config.optString("bind_host", "")).put("mcp_enabled", config.optBoolean("enable_mcp"))
            .put("read_only", config.optBoolean("read_only")).put("auth_required", config.optInt("require_auth", 1) != 0)
            .put("active_tokens", tokens.size).put("requests_total", requests.get()).put("error", error).toString()
    }

    /** A one-time 6-digit code, valid [ttlSeconds]; null while the server is down. */
    @JvmStatic fun nativeAgentPairBegin(ttlSeconds: Int): String? {
        if (server == null) return null
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[code] = System.currentTimeMillis() + ttlSeconds * 1000L
        return code
    }

    @JvmStatic fun nativeAgentRevokeTokens(): Int { val n = tokens.size; tokens.clear(); return n }

    private fun err(msg: String) = JSONObject().put("error", msg).toString()

    private fun send(ex: HttpExchange, status: Int, body: String, type: String = "application/json") =
        send(ex, status, body.toByteArray(), type)

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val path = ex.requestURI.path.trimEnd('/')
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (path == "/api/v1/pair/verify") {
            val code = runCatching { JSONObject(body).optString("code") }.getOrDefault("")
            val until = codes.remove(code)
            if (until == null || until < System.currentTimeMillis()) return send(ex, 401, err("invalid or expired pairing code"))
            val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
            tokens.add(token)
            return send(ex, 200, JSONObject().put("token", token).put("token_type", "Bearer").toString())
        }
        val auth = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        if (config.optInt("require_auth", 1) != 0 && (auth == null || auth !in tokens)) return send(ex, 401, err("Bearer token required: pair first"))
        when {
            path == "/mcp" && config.optBoolean("enable_mcp") -> send(ex, 200, mcp(body))
            path == "/api/v1/capture" -> {
                val png = AgentControlBridge.capture(if (ex.requestURI.query.orEmpty().contains("which=frame")) 0 else 1)
                if (png == null) send(ex, 404, err("nothing to capture")) else send(ex, 200, png, "image/png")
            }
            path.startsWith("/api/v1/") && path.removePrefix("/api/v1/") in OPS -> {
                val op = path.removePrefix("/api/v1/")
                if (op in MUTATING && config.optBoolean("read_only")) return send(ex, 403, err("read-only: $op refused"))
                val (rc, json) = call(op, runCatching { JSONObject(body.ifBlank { "{}" }) }.getOrElse {
                    return send(ex, 400, err("body is not a JSON object")) })
                send(ex, when (rc) { 0 -> 200; -12, -1 -> 400; -11 -> 404; -4 -> 409; -8 -> 501; else -> 500 }, json)
            }
            else -> send(ex, 404, err("no route ${ex.requestURI.path}"))
        }
    }

    /** One door call with [args] laid into its slots; the reply's rc and JSON. */
    private fun call(op: String, args: JSONObject): Pair<Int, String> {
        val names = ARGS[op].orEmpty()
        fun name(i: Int) = names.getOrNull(i)?.takeIf { args.has(it) && !args.isNull(it) }
        fun bytes(i: Int) = name(i)?.let { args.get(it).toString().toByteArray() }
        fun int(i: Int) = name(i)?.let { n -> args.get(n).let { if (it is Boolean) (if (it) 1 else 0) else args.optInt(n, -1) } }
            ?: if (op == "set_playing") 2 else if (op == "seek") 1 else -1
        val num = name(2)?.let { args.optDouble(it, Double.NaN) } ?: Double.NaN
        val reply = String(AgentControlBridge.call(op, bytes(0), bytes(1), num, int(3), int(4)), Charsets.UTF_8)
        return (reply.substringBefore('\n').toIntOrNull() ?: -9) to reply.substringAfter('\n')
    }

    private fun mcp(body: String): String {
        val req = runCatching { JSONObject(body) }.getOrElse {
            return JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL)
                .put("error", JSONObject().put("code", -32700).put("message", "parse error")).toString()
        }
        val out = JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id") ?: JSONObject.NULL)
        val p = req.optJSONObject("params") ?: JSONObject()
        return when (req.optString("method")) {
            "initialize" -> out.put("result", JSONObject().put("protocolVersion", "2025-03-26")
                .put("serverInfo", JSONObject().put("name", config.optString("server_name")).put("version", config.optString("product_version")))
                .put("capabilities", JSONObject().put("tools", JSONObject())))
            "tools/list" -> out.put("result", JSONObject().put("tools", JSONArray(OPS.map { op ->
                JSONObject().put("name", op).put("description", "control.$op; arguments: ${ARGS[op].orEmpty().filterNotNull()}")
                    .put("inputSchema", JSONObject().put("type", "object")) })))
            "tools/call" -> {
                val op = p.optString("name")
                val (rc, json) = when {
                    op !in OPS -> -11 to err("unknown tool $op")
                    op in MUTATING && config.optBoolean("read_only") -> -13 to err("read-only: $op refused")
                    else -> call(op, p.optJSONObject("arguments") ?: JSONObject())
                }
                out.put("result", JSONObject().put("isError", rc != 0)
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", json))))
            }
            else -> out.put("error", JSONObject().put("code", -32601).put("message", "method not found"))
        }.toString()
    }
}
