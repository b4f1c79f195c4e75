package net.ralvimex.scorpioplayer2027

import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.ComposeHostView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import net.ralvimex.scorpioplayer2027.launcher.Device
import kotlin.concurrent.thread
import org.junit.Assert.fail

/** Test helpers over the device: find Compose nodes by their text and tap them as a user would. */
fun Device.host(): ComposeHostView = findView(decor) { it is ComposeHostView } as? ComposeHostView ?: error("no Compose host view")

fun findView(v: View, match: (View) -> Boolean): View? {
    if (match(v)) return v
    if (v is ViewGroup) for (i in 0 until v.childCount) findView(v.getChildAt(i), match)?.let { return it }
    return null
}

fun Device.nodes(): List<SemanticsNode> {
    val out = ArrayList<SemanticsNode>()
    fun walk(n: SemanticsNode) { out.add(n); n.children.forEach(::walk) }
    host().scene?.semanticsOwners?.forEach { walk(it.unmergedRootSemanticsNode) }
    return out
}

private fun SemanticsNode.words(): List<String> =
    (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

fun Device.texts(): List<String> = nodes().flatMap { it.words() }

/** The node showing [text], or else the first whose text contains it. */
fun Device.node(text: String): SemanticsNode? = nodes().let { all ->
    all.firstOrNull { n -> text in n.words() } ?: all.firstOrNull { n -> n.words().any { it.contains(text) } }
}

/** Pumps until a node with [text] shows, or fails after [ms] of device time. */
fun Device.waitFor(text: String, ms: Long = 8000): SemanticsNode {
    val end = android.os.SystemClock.uptimeMillis() + ms
    while (android.os.SystemClock.uptimeMillis() < end) { node(text)?.let { return it }; pump(100) }
    shot(java.io.File("target/not-shown.png"))
    fail("'$text' not shown (target/not-shown.png); on screen: ${texts()}"); error("")
}

fun Device.tapText(text: String) {
    val b = waitFor(text).boundsInRoot
    val loc = IntArray(2).also { host().getLocationInWindow(it) }
    tap(loc[0] + b.center.x, loc[1] + b.center.y)
}

/** Base of the app tests: starts activities as the launcher does and closes them afterwards. */
abstract class AppTest {
    private val started = ArrayList<Device>()

    fun start(cls: Class<out android.app.Activity>, extras: android.content.Intent.() -> Unit = {}): Device {
        if (cls == net.ralvimex.scorpioplayer2027.tv.TvActivity::class.java) org.robolectric.RuntimeEnvironment.setQualifiers(TV_SCREEN)
        return Device.start(cls, extras).also { started += it }
    }

    /** Shell preferences as the user sets them, before the activity starts. */
    fun prefs(vararg kv: Pair<String, Any>) = kv.forEach { (k, v) -> Device.pref(k, v.toString()) }

    /** Points the server preferences at the test's media server. */
    fun useMediaServer() = prefs("server_url" to Media.url, "start_folder" to "Shared")

    @org.junit.After
    fun closeAll() { started.reversed().forEach { it.close() }; started.clear() }
}

const val TV_SCREEN = "w960dp-h540dp-land-television"

/** A real media server for the tests: python3's http.server over a folder of WAV files. */
object Media {
    val root: java.io.File by lazy {
        val dir = java.nio.file.Files.createTempDirectory("media").toFile()
        java.io.File(dir, "Shared/Sub").mkdirs()
        wav(java.io.File(dir, "Shared/song.wav"), 30); wav(java.io.File(dir, "Shared/clip.wav"), 12)
        wav(java.io.File(dir, "Shared/Sub/inner.wav"), 5)
        java.io.File(dir, "Shared/notes.txt").writeText("not media")
        java.io.File(dir, "Shared/.hidden.wav").writeText("hidden")
        dir
    }

    /** The server's log: a line for each request it answered. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val url: String by lazy {
        val p = ProcessBuilder("python3", "-u", "-m", "http.server", "0", "--bind", "127.0.0.1")
            .directory(root).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val out = p.inputStream.bufferedReader()
        val port = Regex("port (\\d+)").find(out.readLine())!!.groupValues[1]
        thread(isDaemon = true) { out.forEachLine { log.add(it) } }
        "http://127.0.0.1:$port"
    }

    /** [seconds] of 8 kHz mono 8-bit silence as a WAV file. */
    fun wav(f: java.io.File, seconds: Int) {
        val fmt = javax.sound.sampled.AudioFormat(8000f, 8, 1, false, false)
        val pcm = ByteArray(8000 * seconds) { 0x80.toByte() }
        javax.sound.sampled.AudioSystem.write(javax.sound.sampled.AudioInputStream(pcm.inputStream(), fmt, pcm.size.toLong()),
            javax.sound.sampled.AudioFileFormat.Type.WAVE, f)
    }
}
