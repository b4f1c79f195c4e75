// Stand-in for libsppe-android-backend.so (the maker's SPPE renderer backend, which can't be had
// here): a playback clock that plays, pauses, seeks and honours the rate over the opened source,
// whose duration and audio stream come from javax.sound where the JDK reads the format (WAV, AIFF,
// AU); other files open with no streams and an unknown duration. Nothing is decoded or drawn but
// the test overlay. sppe-android-backend.c forwards SppeNative's natives here. Ticks are 100 ns.
package standin

import android.view.Surface
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.sound.sampled.AudioSystem
import net.ralvimex.scorpioplayer2027.data.Transport
import org.json.JSONArray
import org.json.JSONObject

object Sppe {
    private const val VERSION = "sppe-standin 1.0 (clock, javax.sound)"
    private const val TICKS = 10_000_000L
    private val KINDS = listOf("video", "audio", "subtitle", "subtitle")

    /** What the stand-in knows of a source: its format, duration and streams, or why not. */
    private class Source(val path: String, val format: String, val duration: Long, val streams: List<JSONObject>)

    private class Player {
        var surface = false
        var forceSoftware = false
        var audioDelay = 0L
        var error = ""
        val log = ArrayList<String>()
        var src: Source? = null
        var temp: File? = null
        val selected = IntArray(4) { -1 }
        var rate = 1.0
        var playing = false
        var base = 0L
        var since = 0L
        var landed = 0L
        var overlay: ByteArray? = null
        var overlayGeo = IntArray(4)
        var overlayGen = 0
        var overlayPushes = 0

        fun fail(rc: Int, why: String): Int { error = why; log.add("error $rc: $why"); return rc }

        /** The clock: the position at the last anchor plus the time played since, at the rate,
         *  held at the end when the duration is known. */
        fun now(): Long {
            val d = src?.duration ?: 0L
            val t = if (playing) base + ((System.nanoTime() - since) / 100 * rate).toLong() else base
            return if (d > 0) minOf(t, d) else t
        }

        fun anchor(t: Long) { base = t; since = System.nanoTime() }
    }

    private val players = ConcurrentHashMap<Long, Player>()
    private val next = AtomicLong(1)
    @Volatile private var openError = ""

    private fun <T> on(h: Long, none: T, f: Player.() -> T): T = players[h]?.let { synchronized(it) { it.f() } } ?: none

    @JvmStatic fun nativeVersion(): String = VERSION
    @JvmStatic fun nativeCreate(): Long = next.getAndIncrement().also { players[it] = Player() }
    @JvmStatic fun nativeDestroy(h: Long) { on(h, Unit) { close() }; players.remove(h) }
    @JvmStatic fun nativeLastError(h: Long): String? = on(h, "no handle $h") { error }
    @JvmStatic fun nativeOpenError(): String? = openError
    @JvmStatic fun nativeSetSurface(h: Long, s: Surface?) = on(h, Unit) { surface = s != null }
    @JvmStatic fun nativeSetForceSoftware(h: Long, sw: Boolean) = on(h, Unit) { forceSoftware = sw }
    @JvmStatic fun nativeSetAudioDelay(h: Long, ticks: Long): Int = on(h, -9) { audioDelay = ticks; 0 }
    @JvmStatic fun nativeBackend(h: Long): String? = on(h, null) { "standin-clock" }
    @JvmStatic fun nativeBackendLog(h: Long): String? = on(h, null) { log.joinToString("\n") }

    // --- open -------------------------------------------------------------------------------

    @JvmStatic fun nativeOpenPath(h: Long, path: String, config: String?): Int = on(h, -9) {
        close()
        log.add("open $path")
        val file = if (path.startsWith("http://") || path.startsWith("https://")) {
            val (status, b64, err) = Transport.fetch("GET", path, null, null)
            val code = status.toIntOrNull() ?: 0
            if (code !in 200..299) return@on opened(fail(-5, if (code == 0) "transport: $err" else "HTTP $code for $path"))
            File.createTempFile("sppe", "." + path.substringAfterLast('/').substringAfterLast('.', "bin"))
                .also { temp = it; it.writeBytes(Base64.getDecoder().decode(b64)) }
        } else File(path)
        if (!file.isFile) return@on opened(fail(-2, "no such file: $path"))
        if (!file.canRead()) return@on opened(fail(-13, "cannot read: $path"))
        val s = probe(file, path)
        src = s
        s.streams.forEach { val k = KINDS.indexOf(it.getString("kind")); if (k >= 0 && selected[k] < 0) selected[k] = it.getInt("index") }
        anchor(0)
        log.add("opened ${s.format}, ${s.duration} ticks, ${s.streams.size} streams")
        opened(0)
    }

    /** Opens the descriptor through /proc, so only on Linux; offset and length are not used. */
    @JvmStatic fun nativeOpenFd(h: Long, fd: Int, name: String?, config: String?, off: Long, len: Long): Int =
        nativeOpenPath(h, "/proc/self/fd/$fd", config)

    private fun Player.opened(rc: Int): Int { openError = if (rc == 0) "" else error; if (rc == 0) error = ""; return rc }

    private fun probe(file: File, path: String): Source = runCatching {
        val f = AudioSystem.getAudioFileFormat(file)
        val a = f.format
        val d = if (f.frameLength > 0 && a.frameRate > 0) (f.frameLength * TICKS / a.frameRate).toLong() else 0L
        Source(path, f.type.toString(), d, listOf(JSONObject().put("index", 0).put("kind", "audio")
            .put("codec", a.encoding.toString().lowercase()).put("sample_rate", a.sampleRate.toInt())
            .put("channels", a.channels).put("bits", a.sampleSizeInBits).put("duration_ticks", d)))
    }.getOrElse { Source(path, "unknown (${it.message})", 0L, emptyList()) }

    @JvmStatic fun nativeClose(h: Long) = on(h, Unit) { close() }

    private fun Player.close() {
        src = null; playing = false; anchor(0); landed = 0; selected.fill(-1)
        overlay = null; temp?.delete(); temp = null
    }

    @JvmStatic fun nativeDuration(h: Long): Long = on(h, 0L) { src?.duration ?: 0L }

    @JvmStatic fun nativeInfoJson(h: Long): String? = on(h, null) {
        src?.let { s -> JSONObject().put("path", s.path).put("format", s.format).put("duration_ticks", s.duration)
            .put("streams", JSONArray(s.streams)).put("chapters", JSONArray()).toString() }
    }

    // --- clock ------------------------------------------------------------------------------

    @JvmStatic fun nativePlay(h: Long): Int = on(h, -9) {
        if (src == null) return@on fail(-3, "nothing open")
        if (!playing) { anchor(now()); playing = true }
        0
    }

    @JvmStatic fun nativePause(h: Long): Int = on(h, -9) {
        if (src == null) return@on fail(-3, "nothing open")
        anchor(now()); playing = false
        0
    }

    @JvmStatic fun nativeSetRate(h: Long, r: Double): Int = on(h, -9) {
        if (!(r > 0 && r <= 16)) return@on fail(-22, "rate $r out of range")
        anchor(now()); rate = r
        0
    }

    /** Lands exactly where asked, within [0, duration] when the duration is known. */
    @JvmStatic fun nativeSeek(h: Long, ticks: Long, mode: Int): Int = on(h, -9) {
        val s = src ?: return@on fail(-3, "nothing open")
        landed = if (s.duration > 0) ticks.coerceIn(0, s.duration) else maxOf(0, ticks)
        anchor(landed)
        log.add("seek $ticks mode $mode -> $landed")
        0
    }

    @JvmStatic fun nativeClockNow(h: Long): Long = on(h, 0L) { now() }
    @JvmStatic fun nativeLastSeekLanded(h: Long): Long = on(h, 0L) { landed }
    @JvmStatic fun nativeEof(h: Long): Int = on(h, 0) { if (ended(now())) 1 else 0 }

    /** Nothing to pump: the clock moves by itself and no audio goes out. */
    @JvmStatic fun nativePump(h: Long, maxWaitMs: Int): Int = on(h, -9) { 0 }

    @JvmStatic fun nativeStatusJson(h: Long): String? = on(h, null) {
        val t = now()
        JSONObject().put("state", when { src == null -> "idle"; ended(t) -> "ended"; playing -> "playing"; else -> "paused" })
            .put("clock_ticks", t).put("duration_ticks", src?.duration ?: 0L).put("rate", rate)
            .put("surface", surface).put("force_software", forceSoftware).put("audio_delay_ticks", audioDelay)
            .put("selected", JSONArray(selected)).put("error", error).toString()
    }

    private fun Player.ended(t: Long) = (src?.duration ?: 0) in 1..t

    // --- counters: no video is decoded and no audio device fed, so these stay at zero -------

    @JvmStatic fun nativeAudioWrites(h: Long): Int = 0
    @JvmStatic fun nativeAudioDrops(h: Long): Int = 0
    @JvmStatic fun nativeHwFrames(h: Long): Int = 0
    @JvmStatic fun nativeHwSubmitFail(h: Long): Int = 0
    @JvmStatic fun nativeSwBlitted(h: Long): Int = 0
    @JvmStatic fun nativeHdrCalls(h: Long): Int = 0
    @JvmStatic fun nativeOutBitDepth(h: Long): Int = 0
    @JvmStatic fun nativeOutColorFormat(h: Long): Int = -1
    @JvmStatic fun nativeDataSpace(h: Long): Int = 0
    @JvmStatic fun nativeVideoSize(h: Long, out: IntArray): Int = -1

    // --- streams ----------------------------------------------------------------------------

    private fun Player.streams() = src?.streams.orEmpty()
    private fun Player.subs() = streams().filter { it.getString("kind") == "subtitle" }

    @JvmStatic fun nativeStreamCount(h: Long): Int = on(h, 0) { streams().size }
    @JvmStatic fun nativeStreamJson(h: Long, i: Int): String? = on(h, null) { streams().getOrNull(i)?.toString() }
    @JvmStatic fun nativeSubCount(h: Long): Int = on(h, 0) { subs().size }
    @JvmStatic fun nativeSubJson(h: Long, i: Int): String? = on(h, null) { subs().getOrNull(i)?.toString() }
    @JvmStatic fun nativeSubText(h: Long, i: Int): String? = on(h, null) { subs().getOrNull(i)?.optString("text") }

    /** Per kind (video, audio, sub, sub2): -1 leaves it, -2 disables it, else a stream of that
     *  kind; nothing changes when any index is not one. */
    @JvmStatic fun nativeSelect(h: Long, v: Int, a: Int, s: Int, s2: Int): Int = on(h, -9) {
        val want = intArrayOf(v, a, s, s2)
        for (k in 0..3) if (want[k] >= 0 && streams().none { it.getInt("index") == want[k] && it.getString("kind") == KINDS[k] })
            return@on fail(-11, "no ${KINDS[k]} stream ${want[k]}")
        for (k in 0..3) when { want[k] == -2 -> selected[k] = -1; want[k] >= 0 -> selected[k] = want[k] }
        0
    }

    @JvmStatic fun nativeSelected(h: Long, kind: Int): Int = on(h, -9) { selected.getOrElse(kind) { -22 } }

    // --- overlay ----------------------------------------------------------------------------

    /** No subtitle streams are read here, so only a test overlay ever shows. */
    @JvmStatic fun nativeRenderSubtitle(h: Long, at: Long): Int = on(h, -9) { if (overlay != null) 1 else 0 }

    /** An RGBA test pattern of [w]x[ht]: colour ramps across and down, checkered in 8-px cells. */
    @JvmStatic fun nativeTestOverlay(h: Long, w: Int, ht: Int, pts: Long): Int = on(h, -9) {
        if (w <= 0 || ht <= 0) return@on fail(-22, "overlay size ${w}x$ht")
        val px = ByteArray(w * ht * 4)
        for (y in 0 until ht) for (x in 0 until w) {
            val o = (y * w + x) * 4
            px[o] = (x * 255 / w).toByte(); px[o + 1] = (y * 255 / ht).toByte()
            px[o + 2] = (if ((x / 8 + y / 8) % 2 == 0) 255 else 0).toByte(); px[o + 3] = 255.toByte()
        }
        overlay = px; overlayGeo = intArrayOf(w, ht, 0, 0); overlayGen++; overlayPushes++
        log.add("test overlay ${w}x$ht at $pts")
        0
    }

    @JvmStatic fun nativeOverlayGeometry(h: Long, out: IntArray): Int = on(h, -9) {
        overlayGeo.copyInto(out, 0, 0, minOf(4, out.size))
        if (out.size > 4) out[4] = if (overlay != null) 0 else 1
        0
    }

    @JvmStatic fun nativeOverlayPixels(h: Long, dst: ByteArray): Int = on(h, -9) {
        val px = overlay ?: return@on -1
        if (dst.size < px.size) return@on fail(-22, "overlay needs ${px.size} bytes")
        px.copyInto(dst)
        px.size
    }

    @JvmStatic fun nativeOverlayGeneration(h: Long): Int = on(h, 0) { overlayGen }
    @JvmStatic fun nativeOverlayPushes(h: Long): Int = on(h, 0) { overlayPushes }

    // --- probe ------------------------------------------------------------------------------

    /** What the stand-in reads of [path]: format and duration, or why it can't. */
    @JvmStatic fun nativeNdkDecodeProbe(path: String?, surface: Surface?, mode: Int): String {
        val o = JSONObject().put("path", path).put("mode", mode).put("surface", surface != null).put("backend", VERSION)
        val f = File(path.orEmpty())
        if (!f.isFile) return o.put("ok", false).put("error", "no such file: $path").toString()
        val s = probe(f, f.path)
        return o.put("ok", s.streams.isNotEmpty()).put("format", s.format).put("duration_ticks", s.duration)
            .put("streams", JSONArray(s.streams)).toString()
    }
}
