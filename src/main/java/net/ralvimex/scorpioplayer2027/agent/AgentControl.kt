package net.ralvimex.scorpioplayer2027.agent

import android.content.Context
import android.content.Intent
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.ralvimex.scorpioplayer2027.engine.SpxNative
import org.json.JSONObject

/**
 * Control plane for the optional local agent server exposed by the native library.
 *
 *  - Defaults: disabled, bind `127.0.0.1`, port [DEFAULT_PORT], auth on.
 *  - Nothing starts until [apply] runs with the server enabled; [apply] is the
 *    only start/stop call site.
 *
 * Config JSON (see [configJson]): bind → bind_host, port → port,
 * mcp → enable_mcp, readOnly → read_only, auth → require_auth (auth can only
 * be turned off on a loopback bind), `allow_unauth_lan` is always false, and
 * `server_name` / `product_version` are always set.
 *
 * Pairing: [pair] asks the engine for a one-time pairing code (ttl 300 s)
 * while the server is running.
 *
 * Intent extras (agent_server, agent_port, agent_mcp, agent_auth,
 * agent_readonly, agent_bind) are persisted through [applyIntent]. Each
 * recognised extra overrides its persisted knob, an absent extra leaves it
 * untouched.
 */
object AgentControl {
    private const val FILE = "shell"
    const val DEFAULT_PORT = 19380

    private val exec = Executors.newSingleThreadExecutor { r -> Thread(r, "spctl-ctl") }

    private val _status = MutableStateFlow(AgentStatus())
    val status: StateFlow<AgentStatus> = _status.asStateFlow()

    @Volatile private var bindError: String? = "not bound"

    // ── persisted knobs (written ONLY by save/applyIntent) ──────────────────
    private fun p(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)
    fun enabled(c: Context) = p(c).getBoolean("agent_enabled", false)
    fun bind(c: Context) = p(c).getString("agent_bind", "127.0.0.1") ?: "127.0.0.1"
    fun port(c: Context) = p(c).getInt("agent_port", DEFAULT_PORT)
    fun mcp(c: Context) = p(c).getBoolean("agent_mcp", false)
    fun readOnly(c: Context) = p(c).getBoolean("agent_read_only", false)
    fun auth(c: Context) = p(c).getBoolean("agent_auth", true)
    /** LAN opt-in: the server is bound to all interfaces. */
    fun allowLan(c: Context) = bind(c) == "0.0.0.0"

    /** Persist knobs; a null argument leaves its knob unchanged. Changes take
     *  effect on the next [apply]. */
    fun save(c: Context, enabled: Boolean? = null, bind: String? = null,
             port: Int? = null, mcp: Boolean? = null, readOnly: Boolean? = null,
             auth: Boolean? = null) {
        val e = p(c).edit()
        if (enabled != null) e.putBoolean("agent_enabled", enabled)
        if (bind != null) e.putString("agent_bind", bind)
        if (port != null) e.putInt("agent_port", port.coerceIn(0, 65535))
        if (mcp != null) e.putBoolean("agent_mcp", mcp)
        if (readOnly != null) e.putBoolean("agent_read_only", readOnly)
        if (auth != null) e.putBoolean("agent_auth", auth)
        e.commit()
    }

    /** Persist intent extras. Recognised: agent_server, agent_port, agent_mcp,
     *  agent_auth, agent_readonly, agent_bind (string). Returns true when any
     *  recognised extra was present. */
    fun applyIntent(c: Context, i: Intent?): Boolean {
        if (i == null) return false
        var any = false
        if (i.hasExtra("agent_server") || i.hasExtra("agent_port") || i.hasExtra("agent_mcp") ||
            i.hasExtra("agent_auth") || i.hasExtra("agent_readonly") || i.hasExtra("agent_bind")) {
            any = true
            save(c,
                enabled = if (i.hasExtra("agent_server")) i.getBooleanExtra("agent_server", false) else null,
                bind = i.getStringExtra("agent_bind"),
                port = if (i.hasExtra("agent_port")) i.getIntExtra("agent_port", DEFAULT_PORT) else null,
                mcp = if (i.hasExtra("agent_mcp")) i.getBooleanExtra("agent_mcp", false) else null,
                auth = if (i.hasExtra("agent_auth")) i.getBooleanExtra("agent_auth", true) else null,
                readOnly = if (i.hasExtra("agent_readonly")) i.getBooleanExtra("agent_readonly", false) else null)
            AgentHub.log("info", "control",
                "intent extras applied: enabled=${enabled(c)} port=${port(c)} " +
                "mcp=${mcp(c)} auth=${auth(c)} read_only=${readOnly(c)} bind=${bind(c)}")
        }
        return any
    }

    /** The config JSON handed to the native agent start call. */
    fun configJson(c: Context): String {
        val b = bind(c)
        val loopback = b == "127.0.0.1" || b == "localhost" || b == "::1"
        // auth==false is only reachable on loopback.
        val requireAuth = if (!loopback || auth(c)) 1 else 0
        return JSONObject()
            .put("bind_host", b)
            .put("port", port(c))
            .put("enable_mcp", mcp(c))
            .put("read_only", readOnly(c))
            .put("require_auth", requireAuth)
            .put("allow_unauth_lan", false)
            .put("server_name", "scorpio-player-2027-android")
            .put("product_version", "1.2.0")
            .toString()
    }

    /** Reconcile the server with the persisted knobs: enabled → (re)start with
     *  the config JSON; disabled → stop. The only start/stop call site. */
    fun apply(c: Context, done: ((AgentStatus) -> Unit)? = null) {
        val app = c.applicationContext
        exec.execute {
            val st = applyNow(app)
            done?.invoke(st)
        }
    }

    private fun applyNow(c: Context): AgentStatus {
        if (!SpxNative.isLoaded()) return publish(AgentStatus(error = "libspx.so not loaded"))
        if (bindError != null) bindError = SpxNative.nativeAgentBind()
        bindError?.let { e ->
            AgentHub.log("error", "control", "bridge: $e")
            return publish(AgentStatus(error = e))
        }
        if (!enabled(c)) {
            SpxNative.nativeAgentStop()
            AgentHub.log("info", "control", "agent server stopped (disabled)")
            return publish(AgentStatus(port = port(c), bind = bind(c), mcp = mcp(c),
                readOnly = readOnly(c), auth = auth(c) || allowLan(c)))
        }
        val cfg = configJson(c)
        val raw = SpxNative.nativeAgentStart(cfg.toByteArray()) ?: "{}"
        val st = parse(raw, c)
        AgentHub.log(if (st.running) "info" else "error", "control",
            if (st.running) "spctl listening on ${st.bind}:${st.port} mcp=${st.mcp} " +
                            "read_only=${st.readOnly} auth=${st.auth}"
            else "spctl start failed: ${st.error} (config $cfg)")
        return publish(st)
    }

    /** Poll status without changing configuration. */
    fun refresh(c: Context) {
        exec.execute {
            val raw = SpxNative.nativeAgentStatus() ?: "{}"
            publish(parse(raw, c.applicationContext))
        }
    }

    /** Request a one-time pairing code (ttl 300 s) while the server is running;
     *  [done] receives the code, or null when refused. */
    fun pair(c: Context, done: ((String?) -> Unit)? = null) {
        exec.execute {
            val code = if (_status.value.running) SpxNative.nativeAgentPairBegin(300) else null
            AgentHub.log("info", "pairing",
                if (code != null) "pairing code generated (ttl 300 s)"
                else "pairing refused: server not running")
            publish(_status.value.copy(pairCode = code ?: ""))
            done?.invoke(code)
        }
    }

    /** Revoke every token, then publish the fresh status. */
    fun revoke(c: Context) {
        exec.execute {
            SpxNative.nativeAgentRevokeTokens()
            AgentHub.log("info", "pairing", "all tokens revoked")
            publish(parse(SpxNative.nativeAgentStatus() ?: "{}", c.applicationContext))
        }
    }

    private fun parse(raw: String, c: Context): AgentStatus = try {
        val o = JSONObject(raw)
        AgentStatus(
            running = o.optBoolean("running", false),
            port = o.optInt("bound_port", port(c)),
            bind = o.optString("bind_host", bind(c)),
            mcp = o.optBoolean("mcp_enabled", mcp(c)),
            readOnly = o.optBoolean("read_only", readOnly(c)),
            auth = o.optBoolean("auth_required", auth(c)),
            activeTokens = o.optInt("active_tokens", 0),
            requestsTotal = o.optLong("requests_total", 0),
            error = o.optString("error", ""),
            pairCode = _status.value.pairCode,
            lanAddress = lanAddress())
    } catch (t: Throwable) {
        AgentStatus(error = "status JSON: ${t.message}")
    }

    private fun publish(s: AgentStatus): AgentStatus {
        val withIp = if (s.lanAddress.isEmpty()) s.copy(lanAddress = lanAddress()) else s
        _status.value = withIp; return withIp
    }

    /** First non-loopback IPv4 address of an up, non-loopback interface, or "". */
    private fun lanAddress(): String {
        try {
            return Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback }
                .flatMap { Collections.list(it.inetAddresses) }
                .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
                ?.hostAddress ?: ""
        } catch (_: Throwable) {}
        return ""
    }
}
