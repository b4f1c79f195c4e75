/*
 * Robolectric tests that drive the agent server over real HTTP on loopback while the app runs.
 * They cover a whole playback session, settings templates, token pairing, a server started from
 * the TV, and read-only mode with MCP. Each test starts the app with agent extras or prefs, waits
 * until AgentControl reports the server running, and reads back the port it chose. Requests run on
 * a background thread while the test thread keeps pumping the device. After each test the native
 * server is stopped and the pool is shut down.
 */
package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.SpxNative
import net.ralvimex.scorpioplayer2027.launcher.Device
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentTest : AppTest() {
    /**
     * A single thread, so requests go out one at a time and never on the thread that pumps the
     * device.
     */
    private val pool = Executors.newSingleThreadExecutor()
    private lateinit var d: Device
    private var port = 0

    /** The app started with the agent extras: loopback, a free port. */
    private fun agent(auth: Boolean = false, readOnly: Boolean = false, mcp: Boolean = false) {
        useMediaServer()
        d = start(MainActivity::class.java) {
            // Port 0 lets the server take any free port; the real port is read back from the
            // status once the server is running.
            putExtra("agent_server", true); putExtra("agent_port", 0); putExtra("agent_bind", "127.0.0.1")
            putExtra("agent_auth", auth); putExtra("agent_readonly", readOnly); putExtra("agent_mcp", mcp)
        }
        // Pumps in 50 ms steps because the server may not be running yet when start returns.
        while (!AgentControl.status.value.running) d.pump(50)
        port = AgentControl.status.value.port
    }

    @After
    fun stopServer() { SpxNative.nativeAgentStop(); pool.shutdownNow() }

    /** One request, sent from another thread while the device keeps running. */
    private fun http(path: String, body: Any? = null, token: String? = null): Pair<Int, ByteArray> {
        val f = pool.submit<Pair<Int, ByteArray>> {
            val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            // When a body is given, its toString() is written and the request becomes a POST; with
            // no body it stays a GET.
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toString().toByteArray()) } }
            // Codes of 400 and up are read from the error stream, so the JSON error body still
            // comes back; a null stream becomes an empty array.
            c.responseCode to ((if (c.responseCode < 400) c.inputStream else c.errorStream)?.readBytes() ?: ByteArray(0))
        }
        // The device keeps being pumped while the request waits. Work the server posts to the main
        // thread, as AgentHub.onMain does, can only finish while the device is pumped.
        while (!f.isDone) d.pump(50)
        return f.get()
    }

    /**
     * Sends args to /api/v1/<name> and returns the status code together with the reply parsed as
     * JSON.
     */
    private fun op(name: String, args: JSONObject = JSONObject(), token: String? = null): Pair<Int, JSONObject> =
        http("/api/v1/$name", args, token).let { (c, b) -> c to JSONObject(String(b)) }

    @Test
    fun aWholeSessionOverHttp() {
        agent()
        d.tapText("Browse"); d.waitFor("song.wav")
        // Before anything is opened, the state is idle.
        assertEquals("idle", op("get_state").second.getString("state"))
        val (rc, opened) = op("open", JSONObject().put("url", Media.url + "/Shared/song.wav"))
        assertEquals(200, rc)
        // A successful open has already switched the screen to the player by the time the call
        // returns.
        assertEquals("player", AgentHub.screen)
        d.pump(300)
        assertEquals("playing", op("get_state").second.getString("state"))
        // song.wav lasts 30 s, and the open reply already carries that duration.
        assertEquals(30.0, opened.getDouble("duration"), 0.01)
        assertEquals(12.0, op("seek", JSONObject().put("seconds", 12)).second.getDouble("landed"), 0.01)
        // A negative seek is rejected with 400.
        assertEquals(400, op("seek", JSONObject().put("seconds", -3)).first)
        assertEquals("paused", op("set_playing", JSONObject().put("playing", false)).second.getString("state"))
        // Bytes 1 to 3 of a PNG file's signature read PNG, so this checks that the capture is a
        // PNG image.
        assertEquals("PNG", String(http("/api/v1/capture?which=ui").second, 1, 3))

        // browse with an empty path lists the server's items, and song.wav is marked playable;
        // asking for source local answers with that source.
        val server = op("browse", JSONObject().put("path", "")).second.getJSONArray("items").toString()
        assertTrue(server.contains("\"name\":\"song.wav\"") && server.contains("\"playable\":true"))
        assertEquals("local", op("browse", JSONObject().put("source", "local")).second.getString("source"))
        assertTrue(op("get_home").second.getJSONArray("rows").length() > 0)

        // Closing the player through custom_action saves a watch record with a position; the
        // native clear-history handler then empties the list.
        op("custom_action", JSONObject().put("action", "close_player")); d.pump()
        assertTrue(ShellState.watchJson(d.activity).contains("position_s"))
        assertEquals(200, op("menu_invoke", JSONObject().put("handler", "native/PlaybackClearPlaybackHistory")).first)
        assertEquals("[]", ShellState.watchJson(d.activity))
    }

    @Test
    fun templatesRenderStoreAndOpenPages() {
        agent()
        // Renders settings.json and picks the node whose key is autoplay. That node has no value
        // until one is stored.
        fun autoplay() = op("tpl_render", JSONObject().put("template", "settings.json")).second
            .getJSONArray("nodes").let { n -> (0 until n.length()).map { n.getJSONObject(it) }.first { it.optString("key") == "autoplay" } }
        assertTrue(!autoplay().has("value"))
        assertEquals(200, op("tpl_click", JSONObject().put("path", "autoplay").put("value", false)).first)
        // tpl_click stores false, and later renders show it as the string False.
        assertEquals("False", autoplay().getString("value"))
        // An unknown part after the colon in the template name gives 404.
        assertEquals(404, op("tpl_render", JSONObject().put("template", "settings.json:nope")).first)
        // custom_action settings with page audio moves the UI to that page, which shows
        // Passthrough.
        op("custom_action", JSONObject().put("action", "settings").put("args", JSONObject().put("page", "audio")))
        d.waitFor("Passthrough")
        assertEquals("settings", AgentHub.screen)
    }

    @Test
    fun aTokenIsNeededUntilPairedAndRevoked() {
        agent(auth = true)
        // With auth on, a request without a token gets 401.
        assertEquals(401, op("get_state").first)
        var code: String? = null
        // pair passes the code to its callback later, so the loop pumps until the code arrives.
        AgentControl.pair(RuntimeEnvironment.getApplication()) { code = it }
        while (code == null) d.pump(50)
        assertEquals(401, http("/api/v1/pair/verify", JSONObject().put("code", "000000x")).first)
        val token = JSONObject(String(http("/api/v1/pair/verify", JSONObject().put("code", code)).second)).getString("token")
        assertEquals(200, op("get_state", token = token).first)
        // A pairing code works only once: verifying it a second time gives 401.
        assertEquals(401, http("/api/v1/pair/verify", JSONObject().put("code", code)).first)
        // Revoking reports one token removed, and that token then gets 401.
        assertEquals(1, SpxNative.nativeAgentRevokeTokens())
        assertEquals(401, op("get_state", token = token).first)
    }

    @Test
    fun tvAgentTabRowsDriveTheServerByKeys() {
        // On TV the agent settings come from prefs, not from intent extras.
        useMediaServer(); prefs("agent_port" to 0, "agent_auth" to false)
        d = start(net.ralvimex.scorpioplayer2027.tv.TvActivity::class.java)
        // Back, three presses of keycode 22 (DPAD_RIGHT), then Down and Center walk to the TV
        // agent row that starts the server.
        for (k in listOf(KeyEvent.KEYCODE_BACK, 22, 22, 22, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)) d.key(k)
        d.waitFor("● RUNNING")
        port = AgentControl.status.value.port
        d.waitFor("REST  http://127.0.0.1:$port/api/v1")
        assertEquals(200, op("get_state").first)
        // Five rows further down, OK brings up the pairing code.
        repeat(5) { d.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        d.key(KeyEvent.KEYCODE_DPAD_CENTER); d.waitFor("PAIRING CODE")
    }

    @Test
    fun readOnlyRefusesMutationsAndMcpCallsTheSameOps() {
        agent(readOnly = true, mcp = true)
        // Read-only mode refuses open with 403 but still answers reads such as get_sources.
        assertEquals(403, op("open", JSONObject().put("url", Media.url + "/Shared/song.wav")).first)
        assertEquals(200, op("get_sources").first)
        fun mcp(method: String, params: JSONObject = JSONObject()) = JSONObject(String(http("/mcp",
            JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", method).put("params", params)).second))
        // MCP speaks JSON-RPC 2.0 at /mcp, and tools/list exposes more than twenty tools.
        assertTrue(mcp("tools/list").getJSONObject("result").getJSONArray("tools").length() > 20)
        val r = mcp("tools/call", JSONObject().put("name", "get_state")).getJSONObject("result")
        assertTrue(!r.getBoolean("isError"))
        assertTrue(r.getJSONArray("content").getJSONObject(0).getString("text").contains("\"state\":\"idle\""))
        // A seek that fails here (read-only, nothing open) comes back as a result with isError
        // true, not as an HTTP error.
        assertTrue(mcp("tools/call", JSONObject().put("name", "seek").put("arguments", JSONObject().put("seconds", 1)))
            .getJSONObject("result").getBoolean("isError"))
    }
}
