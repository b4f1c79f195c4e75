package net.ralvimex.scorpioplayer2027.agent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Process-wide meeting point of the agent door and the UI: the application, the activity in
 * front, the open player, the screen shown, navigation requests for the shells and a log ring.
 */
object AgentHub {
    private const val LOG_CAP = 500

    lateinit var app: Context
        private set
    @Volatile var activity: Activity? = null
    @Volatile var player: PlayerHandle? = null
    @Volatile var screen: String = ""
        private set
    /** Shells composed right now; navigate() reaches none when this is 0. */
    @Volatile var navListeners: Int = 0
    /** Settings page asked for by the agent; the Settings screen opens it and clears it. */
    val settingsPage = MutableStateFlow<String?>(null)

    private val _nav = MutableSharedFlow<AgentNav>(extraBufferCapacity = 16)
    val nav: SharedFlow<AgentNav> = _nav

    private val nonce = AtomicLong(System.currentTimeMillis())
    private val logs = ArrayDeque<JSONObject>()
    private val main = Handler(Looper.getMainLooper())

    fun install(a: Application) { app = a }

    fun setScreen(s: String) { screen = s }

    /** Hands a navigation request to the shells; false when no shell listens. */
    fun navigate(n: AgentNav): Boolean = navListeners > 0 && _nav.tryEmit(n)

    fun noteNav(what: String) = log("info", "nav", what)

    fun nextNonce(): Long = nonce.incrementAndGet()

    fun log(level: String, tag: String, msg: String) {
        Log.println(if (level == "error") Log.ERROR else if (level == "warn") Log.WARN else Log.INFO, "sp2027-$tag", msg)
        synchronized(logs) {
            logs.addLast(JSONObject().put("ts_ms", System.currentTimeMillis()).put("level", level)
                .put("tag", tag).put("msg", msg))
            while (logs.size > LOG_CAP) logs.removeFirst()
        }
    }

    /** The newest [n] log lines, oldest first. */
    fun logsJson(n: Int): String = synchronized(logs) {
        JSONObject().put("lines", JSONArray(logs.toList().takeLast(n))).toString()
    }

    fun post(block: () -> Unit) { main.post(block) }

    /** Runs [block] on the main thread and waits up to [timeoutMs] for its value; null on timeout. */
    fun <T> onMain(timeoutMs: Long, block: () -> T): T? {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val done = CountDownLatch(1)
        var out: T? = null
        main.post { try { out = block() } finally { done.countDown() } }
        return if (done.await(timeoutMs, TimeUnit.MILLISECONDS)) out else null
    }
}
