/*
 * Answers agent control requests by sending an op name to a handler that drives the open player
 * handle, device volume, the native home and template engines, file listings or screen capture,
 * and encodes every result as a status code plus JSON text. Player handlers take the handle from
 * AgentHub and hold its lock. They recheck the closed and engine-open state, act, and usually
 * answer with a fresh snapshot from stateJson. Native home and template calls are serialized on
 * EngineLock. Navigation, surface checks and PixelCopy requests are handed to the main thread
 * through AgentHub, while PixelCopy completions arrive on a dedicated handler thread and are
 * awaited with latches.
 */
package net.ralvimex.scorpioplayer2027.agent

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.AudioManager
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.ralvimex.scorpioplayer2027.MainActivity
import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.EngineLock
import net.ralvimex.scorpioplayer2027.engine.FolderPolicy
import net.ralvimex.scorpioplayer2027.engine.Fs
import net.ralvimex.scorpioplayer2027.engine.SppeEngine
import net.ralvimex.scorpioplayer2027.engine.SpxNative
import net.ralvimex.scorpioplayer2027.ui.homeInputsFromLastListing
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Native side of the control.* door: the agent calls [call] with an op name and its
 * arguments. Every backend that does real work is reached through [SpxNative] or the player
 * handle; this object only marshals.
 *
 * Reply wire format: one UTF-8 byte[] per call, "<rc>\n<json>"; rc=0 on success, rc<0 with an
 * `error` message on failure. Exceptions are caught in [call] and reported as rc=-9.
 *
 * Ops the APK cannot back answer rc=-8 with the reason.
 *
 * Threading: every player/engine call runs under [PlayerHandle.lock].
 */
object AgentControlBridge {

    /* Status codes — operation failure, reported across the single byte[] reply. */
    private const val OK = 0
    /**
     * These codes travel as the first line of each reply, so callers can tell bad arguments (-12),
     * unsupported ops (-8), no media open (-4), missing items (-11) and backend or thrown failures
     * (-9) apart.
     */
    private const val ERR_BAD_REQUEST = -12
    private const val ERR_NOT_IMPL = -8
    private const val ERR_STATE = -4
    private const val ERR_NOT_FOUND = -11
    private const val ERR_BACKEND = -9
    private const val ERR_INVALID = -1

    /** How long open blocks for the player handle and the open result. */
    private const val OPEN_WAIT_MS = 20_000L

    /**
     * A getter, so the context is read from AgentHub.app on each access rather than captured when
     * the object is first initialized.
     */
    private val ctx: Context get() = AgentHub.app

    /** Background thread that receives PixelCopy completions. */
    private val copyThread: HandlerThread by lazy {
        // Started on first use. PixelCopy completions are delivered here so the requesting code on
        // the main thread returns at once and the calling thread can block on its latch.
        HandlerThread("spctl-pixelcopy").apply { start() }
    }
    /**
     * Bound to the copy thread's looper; touching this handler also forces the thread to be
     * created and started.
     */
    private val copyHandler: Handler by lazy { Handler(copyThread.looper) }

    /**
     * Holds the status code and JSON body separately until call() joins them into the wire bytes.
     */
    private class Reply(val rc: Int, val json: String)

    /**
     * ok mutates and serializes the object it is given, so callers pass a freshly built object;
     * err always builds a new object with the message under "error".
     */
    private fun ok(o: JSONObject): Reply = Reply(OK, o.put("", true).toString())
    private fun err(rc: Int, msg: String): Reply =
        Reply(rc, JSONObject().put("", false).put("error", msg).toString())

    /** The control.* door. `op` = control.* minus the namespace. Arguments are JSON text; the
     *  reply is rc + JSON text. */
    @JvmStatic
    fun call(op: String, a: ByteArray?, b: ByteArray?, num: Double, i1: Int, i2: Int): ByteArray {
        /**
         * Byte arguments are decoded as UTF-8, and a null array stays null so handlers can tell an
         * absent argument from an empty one.
         */
        val s1 = a?.toString(Charsets.UTF_8)
        val s2 = b?.toString(Charsets.UTF_8)
        /**
         * Timing covers the whole dispatch, including any blocking wait inside open.
         */
        val t0 = System.nanoTime()
        /**
         * Every branch yields a Reply. Any Throwable, including one from a native call or a JSON
         * accessor, is turned into rc -9 with its class name and message, so call itself never
         * throws back to its caller.
         */
        val r = try {
            when (op) {
                "open" -> open(s1, s2)
                "get_state" -> getState()
                "set_playing" -> setPlaying(i1)
                "seek" -> seek(num, i1 != 0)
                "set_rate" -> setRate(num)
                "set_volume" -> setVolume(i1, i2)
                "get_tracks" -> getTracks()
                "select_track" -> selectTrack(s1, i1)
                "get_chapters" -> getChapters()
                "jump_chapter" -> jumpChapter(i1)
                "get_home" -> getHome()
                "get_sources" -> getSources()
                "browse" -> browse(s1, s2)
                "custom_action" -> customAction(s1, s2)
                "get_logs" -> Reply(OK, AgentHub.logsJson(if (i1 > 0) i1 else 100))
                "sub_load" -> err(ERR_NOT_IMPL,
                    "external subtitle load is not available on Android yet: the sppe_ core has " +
                    "sppe_add_external_subtitle, but the backend AAR 1.1.0 exposes no JNI door " +
                    "for it")
                "sub_set_delay" -> err(ERR_NOT_IMPL,
                    "subtitle delay is not available on Android yet: the sppe_ core has " +
                    "sppe_set_subtitle_delay, but the backend AAR 1.1.0 exposes no JNI door for it")
                "sub_search" -> err(ERR_NOT_IMPL,
                    "subtitle search is not available on Android: spsubfetch_ " +
                    "(ralvimex-scorpioplayer-subtitle-fetch) is not bundled in this APK")
                "menu_invoke" -> menuInvoke(s1, s2)
                "tpl_render" -> tplRender(s1, i1)
                "tpl_click" -> tplClick(s1, s2)
                else -> err(ERR_NOT_IMPL, "unknown op $op")
            }
        } catch (t: Throwable) {
            // The failure is logged before the error reply is built, so the log keeps the full
            // exception text.
            AgentHub.log("error", "agent", "$op threw: $t")
            err(ERR_BACKEND, "$op: ${t.javaClass.simpleName}: ${t.message}")
        }
        /**
         * Integer division truncates, so a 1.9 ms call is logged as 1 ms.
         */
        val ms = (System.nanoTime() - t0) / 1_000_000
        /**
         * get_logs is not logged, so reading the log does not append entries to it; the logged
         * argument text is cut to 120 characters.
         */
        if (op != "get_logs")
            AgentHub.log(if (r.rc == OK) "info" else "warn", "agent",
                "$op${s1?.let { " '${it.take(120)}'" } ?: ""}${r.rc} ($ms")
        /**
         * For example, a successful get_state encodes as "0\n{...}" and an unknown op as
         * "-8\n{...}".
         */
        return "${r.rc}\n${r.json}".toByteArray(Charsets.UTF_8)
    }

    /* ------------------------------------------------------------------------------ state */

    private fun player(): PlayerHandle? = AgentHub.player?.takeIf { !it.closed }

    /**
     * Builds the snapshot returned by most ops; the shell fields (product, platform, screen,
     * activity) are present even when no media is open.
     */
    private fun stateJson(h: PlayerHandle?): JSONObject {
        val screen = AgentHub.screen
        val activity = AgentHub.activity?.javaClass?.simpleName ?: ""
        val o = JSONObject()
            .put("product", "scorpio-player-2027")
            .put("platform", "android")
            .put("screen", screen)
            .put("activity", activity)
        // Without a handle, only the shell fields plus has_media=false and state=idle are
        // returned.
        if (h == null) return o.put("has_media", false).put("state", "idle")
        // The whole read happens under the handle's lock so the engine cannot be closed or changed
        // between the individual getters.
        synchronized(h.lock) {
            // Rechecked after taking the lock because the handle may have been closed between
            // player() and this point.
            if (h.closed) return o.put("has_media", false).put("state", "idle")
            val e = h.engine
            // Live needs both an open engine and a successful open result; clock, duration, EOF
            // and counters fall back to zero when not live.
            val live = e.isOpen && h.openRc == OK
            val pos = if (live) e.clockSeconds() else 0.0
            val dur = if (live) e.durationSeconds() else 0.0
            val eof = live && e.isEof()
            o.put("has_media", live)
                .put("url", h.url)
                .put("title", h.title)
                .put("state", when {
                    h.openRc == null -> "opening"
                    h.openRc != OK -> "error"
                    eof -> "ended"
                    h.playing -> "playing"
                    else -> "paused"
                })
                .put("playing", h.playing && !eof)
                .put("position", pos)
                .put("duration", dur)
                .put("rate", h.rate)
                .put("eof", eof)
                .put("backend", if (live) (e.backendName() ?: "") else "")
                .put("video_width", e.videoWidth)
                .put("video_height", e.videoHeight)
                .put("frames_hw", if (live) e.hwFrames() else 0)
                .put("frames_sw", if (live) e.swBlitted() else 0)
                .put("audio_writes", if (live) e.audioWrites() else 0)
            // The open error text is copied whenever present, including for a handle whose open
            // succeeded.
            if (h.openError.isNotEmpty()) {
                o.put("error", h.openError)
            }
            // Only a live engine is asked for its status JSON.
            if (live) {
                // Engine status is optional; unparsable status JSON is skipped.
                e.statusJson()?.let { raw -> runCatching { o.put("engine", JSONObject(raw)) } }
            }
            // Volume comes from AudioManager and does not depend on the engine state.
            o.put("volume", volumeJson())
        }
        return o
    }

    /**
     * Works with or without a player; with none open the reply is the idle snapshot, never an
     * error.
     */
    private fun getState(): Reply = ok(stateJson(player()))

    /* -------------------------------------------------------------------------------- open */

    /** Navigates the shell to the player, which opens on its own thread. The call then waits
     *  for the resulting handle and the open result, bounded by [OPEN_WAIT_MS]; open failure ⇒
     *  rc=-9. */
    private fun open(url: String?, optionsJson: String?): Reply {
        // The URL is trimmed; a null or blank value is rejected with -12 before anything is
        // navigated.
        val u = url?.trim().orEmpty()
        if (u.isEmpty()) return err(ERR_BAD_REQUEST, "missing url")
        // Malformed options JSON is tolerated and treated as no options.
        val opts = runCatching { JSONObject(optionsJson ?: "{}") }.getOrElse { JSONObject() }
        val title = opts.optString("title", "").ifEmpty { u.substringAfterLast('/').ifEmpty { u } }

        // The nonce ties this request to the handle the player screen creates, so an earlier
        // handle still in AgentHub.player is not mistaken for it.
        val nonce = AgentHub.nextNonce()
        // A false result means no shell consumed the navigation, so the activity is started with
        // the URL and nonce as extras instead.
        if (!AgentHub.navigate(AgentNav.Open(u, title, nonce))) {
            // No shell UI is listening: start MainActivity with the play extras.
            AgentHub.log("info", "agent", "no shell listening — launching MainActivity for open")
            ctx.startActivity(
                Intent(ctx, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    .putExtra("play_url", u)
                    .putExtra("play_nonce", nonce)
            )
        }

        // One deadline covers both waits, so the whole open is bounded by 20 s, not 20 s per
        // stage.
        val deadline = System.currentTimeMillis() + OPEN_WAIT_MS
        var h: PlayerHandle? = null
        // Polls every 25 ms until a handle carrying this nonce is published.
        while (System.currentTimeMillis() < deadline) {
            h = AgentHub.player?.takeIf { it.nonce == nonce }
            if (h != null) break
            Thread.sleep(25)
        }
        // No matching handle within the deadline is reported as a backend failure.
        h ?: return err(ERR_BACKEND, "player screen did not appear within 20 s")
        // What remains of the shared budget; awaiting at least 1 ms means the latch is still
        // checked once if the poll used up the whole 20 s.
        val left = deadline - System.currentTimeMillis()
        if (!h.openDone.await(maxOf(left, 1), TimeUnit.MILLISECONDS))
            return err(ERR_BACKEND, "open still in progress after 20 s (state=opening)")
        val rc = h.openRc
        // A null result after the latch released is treated like any other failed open.
        if (rc == null || rc != OK) return err(ERR_BACKEND, "open failed: rc=$rc ${h.openError}")

        // start_sec is applied only when present and positive, under the lock, and skipped if the
        // handle closed in the meantime.
        val start = opts.optDouble("start_sec", Double.NaN)
        if (!start.isNaN() && start > 0) {
            synchronized(h.lock) { if (!h.closed) h.engine.seekTo(start) }
        }
        return ok(stateJson(h))
    }

    /* ------------------------------------------------------------------------ transport */

    private fun setPlaying(mode: Int): Reply { // 0 = pause, 1 = play, otherwise toggle
        // All transport ops answer -4 when no live handle exists, and again after locking if it
        // closed or the engine is not open.
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            // Toggle is based on the cached h.playing flag, not on a query to the engine.
            val play = when (mode) { 0 -> false; 1 -> true; else -> !h.playing }
            // Any negative engine rc becomes -9 with the engine's last error, and h.playing is
            // updated only after success.
            val rc = if (play) h.engine.play() else h.engine.pause()
            if (rc < 0) return err(ERR_BACKEND, "sppe ${if (play) "play" else "pause"}$rc ${h.engine.lastError() ?: ""}")
            h.playing = play
            // The UI update is posted to the main thread and runs later, outside this lock.
            AgentHub.post { h.uiPlaying(play) }
        }
        // The snapshot is built after the lock is released; stateJson takes the lock again.
        return ok(stateJson(h))
    }

    /** Seeks to [seconds], clamped to the duration when it is known; the reply carries the
     *  landed position. */
    private fun seek(seconds: Double, accurate: Boolean): Reply {
        // NaN and negatives are rejected; values past the end are clamped below, e.g. 5000 s on a
        // 3600 s file seeks to 3600 s.
        if (seconds.isNaN() || seconds < 0) return err(ERR_BAD_REQUEST, "seconds must be >= 0")
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        var landed: Double
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            val dur = h.engine.durationSeconds()
            // With an unknown or zero duration the requested value is passed through unclamped.
            val target = if (dur > 0) minOf(seconds, dur) else seconds
            // The mode argument is 0 for an accurate seek and 1 otherwise.
            val rc = h.engine.seekTo(target, if (accurate) 0 else 1)
            if (rc < 0) return err(ERR_BACKEND, "sppe seek rc=$rc ${h.engine.lastError() ?: ""}")
            // The landed position is read under the same lock immediately after the seek, so no
            // other call can move it in between.
            landed = h.engine.lastSeekLandedSeconds()
        }
        // The player UI is told the landed position rather than the requested one.
        AgentHub.post { h.uiPosition(landed) }
        return ok(stateJson(h).put("requested", seconds).put("landed", landed).put("accurate", accurate))
    }

    private fun setRate(rate: Double): Reply {
        // Accepted range is (0, 16]: 0.5 and 16 pass, while 0, -1, 17 and NaN give -12.
        if (rate.isNaN() || rate <= 0 || rate > 16) return err(ERR_BAD_REQUEST, "rate must be in (0, 16]")
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            val rc = h.engine.setRate(rate)
            if (rc < 0) return err(ERR_BACKEND, "sppe set_rate rc=$rc ${h.engine.lastError() ?: ""}")
            // The cached rate reported by stateJson changes only when the engine accepted it.
            h.rate = rate
        }
        return ok(stateJson(h))
    }

    /* ---------------------------------------------------------------------------- volume */

    private fun audio(): AudioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Percent is rounded from the stream index, e.g. index 7 of max 15 gives round(46.67) = 47; a
     * zero max reports 0.
     */
    private fun volumeJson(): JSONObject {
        val am = audio()
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val cur = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        return JSONObject()
            .put("volume", if (max > 0) Math.round(cur * 100.0 / max).toInt() else 0) // 0..100
            .put("muted", am.isStreamMute(AudioManager.STREAM_MUSIC))
            .put("index", cur)
            .put("max_index", max)
            .put("scope", "android STREAM_MUSIC (device media volume)")
    }

    /**
     * -1 in either argument means leave that setting unchanged; passing -1 for both is rejected.
     */
    private fun setVolume(vol: Int, muted: Int): Reply {
        if (vol == -1 && muted == -1) return err(ERR_BAD_REQUEST, "give volume (0..100) and/or muted")
        val am = audio()
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        if (vol >= 0) {
            // The percent is clamped to 0..100 and then mapped to an index, e.g. 50 with max 15
            // gives round(7.5) = 8, and 150 is treated as 100.
            val idx = Math.round(vol.coerceIn(0, 100) * max / 100.0).toInt()
            am.setStreamVolume(AudioManager.STREAM_MUSIC, idx, 0) // no UI flags
        }
        // 1 mutes; any other non-negative value unmutes.
        if (muted >= 0) {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                if (muted == 1) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, 0)
        }
        // The reply carries only the volume block, read back after the changes.
        return ok(JSONObject().put("volume", volumeJson()))
    }

    /* ------------------------------------------------------------------- tracks/chapters */

    /** Lists the engine's streams grouped by kind, with the current selection. */
    private fun getTracks(): Reply {
        // Needs a live open engine, like the transport ops.
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            val e = h.engine
            // Selection slots 0 to 3 are queried in the order video, audio, primary subtitle,
            // secondary subtitle.
            val sel = intArrayOf(e.selected(0), e.selected(1), e.selected(2), e.selected(3)) // video audio sub sub2
            val video = JSONArray(); val audio = JSONArray()
            val subs = JSONArray(); val all = JSONArray()
            for (i in 0 until e.streamCount()) {
                // Streams with no JSON or unparsable JSON are skipped and not counted.
                val js = e.streamJson(i) ?: continue
                val t = runCatching { JSONObject(js) }.getOrNull() ?: continue
                // The stream's own index is preferred; the loop position is used only when the
                // JSON has none.
                val idx = t.optInt("index", i)
                when (t.optString("kind")) {
                    "video" -> { t.put("selected", idx == sel[0]); video.put(t) }
                    "audio" -> { t.put("selected", idx == sel[1]); audio.put(t) }
                    "subtitle" -> { t.put("selected", idx == sel[2] || idx == sel[3]); subs.put(t) }
                }
                // Streams of any other kind go only into this list, so count can exceed the sum of
                // the three kind lists.
                all.put(t)
            }
            return ok(JSONObject()
                .put("video", video).put("audio", audio).put("subtitle", subs)
                .put("selected", JSONObject()
                    .put("video", sel[0]).put("audio", sel[1])
                    .put("subtitle", sel[2]).put("subtitle_secondary", sel[3]))
                .put("count", all.length())
                .put("note", "index = the sppe_ stream index; select with {kind, index}, index -1 disables"))
        }
    }

    private fun selectTrack(kind: String?, index: Int): Reply {
        val k = kind?.lowercase(Locale.ROOT)?.trim().orEmpty()
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            // Every negative index collapses to the same engine value, so -1 and -5 both become
            // -2.
            val v = if (index < 0) -2 else index // a negative index disables the track
            // Video uses the first positional parameter, the others use named parameters; an
            // unknown kind answers -12 without calling the engine.
            val rc = when (k) {
                "video" -> h.engine.select(v)
                "audio" -> h.engine.select(audio = v)
                "subtitle", "sub", "text" -> h.engine.select(subPrimary = v)
                "secondary", "subtitle2", "subtitles" -> h.engine.select(subSecondary = v)
                else -> return err(ERR_BAD_REQUEST, "kind must be video|audio|subtitle")
            }
            when {
                // Engine codes -11 and -3 map to -11 (not found); any other negative maps to -12.
                rc == -11 || rc == -3 -> return err(ERR_NOT_FOUND, "sppe select rc=$rc ${h.engine.lastError() ?: ""}")
                rc < 0 -> return err(ERR_BAD_REQUEST, "sppe select rc=$rc ${h.engine.lastError() ?: ""}")
            }
        }
        // getTracks takes the lock again, so the reply shows the selection after this change.
        return getTracks() // report the new selection
    }

    /**
     * Expects the caller to hold the handle's lock. Missing info or no chapters array yields an
     * empty list rather than an error.
     */
    private fun chapters(h: PlayerHandle): JSONArray {
        val info = h.engine.infoJson() ?: return JSONArray()
        val src = runCatching { JSONObject(info) }.getOrNull()?.optJSONArray("chapters") ?: return JSONArray()
        val out = JSONArray()
        for (i in 0 until src.length()) {
            // A non-object chapter entry throws here and reaches call's catch as rc -9.
            val c = src.getJSONObject(i)
            // Index is the position in the engine's array, and start/end are converted from ticks
            // to seconds.
            out.put(JSONObject()
                .put("index", i)
                .put("title", c.optString("title"))
                .put("start", SppeEngine.ticksToSeconds(c.optLong("start_ticks")))
                .put("end", SppeEngine.ticksToSeconds(c.optLong("end_ticks"))))
        }
        return out
    }

    /**
     * A file with no chapters answers count 0 and an empty list.
     */
    private fun getChapters(): Reply {
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            val ch = chapters(h)
            return ok(JSONObject().put("count", ch.length()).put("chapters", ch))
        }
    }

    /** Seeks to the start of chapter [index]. */
    private fun jumpChapter(index: Int): Reply {
        val h = player() ?: return err(ERR_STATE, "nothing is open")
        var start: Double
        synchronized(h.lock) {
            if (h.closed || !h.engine.isOpen) return err(ERR_STATE, "nothing is open")
            val ch = chapters(h)
            // Valid indices are 0 until count, e.g. with three chapters index 3 answers -11.
            if (index < 0 || index >= ch.length())
                return err(ERR_NOT_FOUND, "chapter $index${ch.length()}")
            start = ch.getJSONObject(index).getDouble("start")
        }
        // The seek runs after the lock is released, takes it again and rechecks the handle, so a
        // close in between yields -4.
        return seek(start, true) // precise landing
    }

    /* ----------------------------------------------------------------- home/sources/browse */

    /** Home rows from sphrm_, built from the same inputs as the UI's home screen. */
    private fun getHome(): Reply {
        // Fails with -9 before touching any native entry point when the engines are not loaded.
        if (!SpxNative.isLoaded()) return err(ERR_BACKEND, "engines not loaded")
        // Inputs are built from the last folder listing that the shell saved.
        val inputs = homeInputsFromLastListing(ctx).toString()
        // EngineLock serializes this native call with the other engine users.
        val raw = synchronized(EngineLock) {
            SpxNative.nativeHome(inputs)
        } ?: return err(ERR_BACKEND, "sphrm_ returned nothing")
        // Unparsable engine output is reported as -9 with the parser's message.
        val obj = runCatching { JSONObject(raw) }.getOrElse {
            return err(ERR_BACKEND, "${it.message}")
        }
        // The last listing folder is added so callers can see which listing fed the home rows.
        return ok(obj.put("engine", "").put("listing_folder", ShellState.lastFolder(ctx)))
    }

    /** App-specific external files dir, or the internal files dir when that is unavailable. */
    private fun localRoot(): File = ctx.getExternalFilesDir(null) ?: ctx.filesDir

    /**
     * Two fixed entries: the server source and the app-files directory. For the server only the
     * presence of a key is reported, never the key itself.
     */
    private fun getSources(): Reply {
        val spfs = JSONObject()
            .put("", "")
            .put("kind", "")
            .put("engine", "")
            .put("url", Prefs.serverUrl(ctx))
            .put("folder", Prefs.startFolder(ctx))
            .put("has_key", Prefs.serverKey(ctx).isNotEmpty())
        // The local entry points at localRoot's absolute path.
        val local = JSONObject()
            .put("", "local")
            .put("kind", "app-files")
            .put("path", localRoot().absolutePath)
            .put("note", "adb push media here; open with its absolute path")
        val arr = JSONArray().put(spfs).put(local)
        return ok(JSONObject().put("count", arr.length()).put("sources", arr))
    }

    /** Browse = spfs_ listing for the server source (entry.url is the stream URL), a plain file
     *  listing for local. Playability comes from the shared folder policy. */
    private fun browse(source: String?, path: String?): Reply {
        // Source is matched case-insensitively after trimming; a null source behaves like the
        // server source.
        val src = source?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val rel = path?.trim().orEmpty()
        when (src) {
            "local", "files" -> {
                val root = localRoot()
                // The relative path is joined under the root; an empty one lists the root itself.
                val dir = if (rel.isEmpty()) root else File(root, rel)
                // Canonical paths resolve ".." and symlinks before the check, so "../../x" is
                // refused. The added separator stops a sibling such as "files2" from passing as
                // inside "files".
                val rootPath = root.canonicalPath
                val dirPath = dir.canonicalPath
                if (dirPath != rootPath && !dirPath.startsWith(rootPath + File.separator))
                    return err(ERR_BAD_REQUEST, "path escapes the app files root")
                // listFiles returns null for a missing path, a plain file or an unreadable
                // directory; all of these answer -11.
                val kids = dir.listFiles() ?: return err(ERR_NOT_FOUND, "no directory ${dir.absolutePath}")
                val items = JSONArray()
                // Entries are sorted by lower-cased name; size is 0 for directories.
                kids.sortedBy { it.name.lowercase(Locale.ROOT) }.forEach { f ->
                    items.put(JSONObject()
                        .put("name", f.name)
                        .put("folder", f.isDirectory)
                        .put("size", if (f.isFile) f.length() else 0L)
                        .put("path", f.absolutePath))
                }
                return ok(JSONObject().put("source", "local").put("path", dir.absolutePath)
                    .put("count", items.length()).put("items", items))
            }
            "spfs", "server", "" -> { /* fall through to the SPFS listing */ }
            else -> return err(ERR_NOT_FOUND, "unknown source '$source")
        }
        // Server listing uses the saved server URL and start folder, with the path relative to
        // that folder.
        val url = Prefs.serverUrl(ctx)
        val folder = Prefs.startFolder(ctx)
        val list = Fs.list(url, folder, rel)
        // An empty listing counts as failure only when Fs reports a negative code, so an empty
        // folder still answers OK with no items.
        if (list.isEmpty() && Fs.lastCode < 0)
            return err(ERR_BACKEND, "${Fs.lastCode}: ${Fs.lastError}")
        val arr = JSONArray()
        // The full listing is serialized once just to feed the folder policy.
        for (e in list) arr.put(JSONObject()
            .put("name", e.name).put("path", e.path).put("folder", e.isDir)
            .put("size", e.size).put("mtime_ms", e.mtimeMs)
            .put("url", e.url).put("", e.id))
        // The names of the items the policy returns decide playability; a null result leaves
        // nothing playable.
        val pol = FolderPolicy.apply(arr.toString(), 0, 0)
        val playable = pol?.items?.map { it.name }?.toSet().orEmpty()
        val items = JSONArray()
        for (e in list) items.put(JSONObject()
            .put("name", e.name).put("folder", e.isDir).put("size", e.size)
            .put("url", e.url).put("", e.id)
            .put("playable", !e.isDir && playable.contains(e.name)))
        // The reply echoes the relative path and the policy's action name, or an empty string when
        // the policy returned nothing.
        return ok(JSONObject().put("source", "").put("path", rel).put("count", items.length())
            .put("policy", pol?.actionName ?: "").put("items", items))
    }

    /* ----------------------------------------------------------------- templates (sptpl_) */

    /** "<template.json>:<page>" or "file.json/page" or a bare page id (default
     *  settings.json). Returns template file name + page id (null = root). */
    private fun splitTemplate(spec: String?): Pair<String, String?> {
        // Traces: "settings.json:audio" gives ("settings.json", "audio"); "player.json/subs" gives
        // ("player.json", "subs"); "audio" gives ("audio.json", null); empty input gives
        // ("settings.json", null).
        var s = spec?.trim().orEmpty().ifEmpty { "settings.json" }
        var page: String? = null
        // A colon at position 0 is not treated as a separator, since only c > 0 splits.
        val c = s.indexOf(':')
        if (c > 0) { page = s.substring(c + 1); s = s.substring(0, c) }
        else {
            val slash = s.indexOf(".json/")
            // slash + 5 keeps the five characters of ".json" in the file name, and slash + 6 also
            // skips the '/'.
            if (slash > 0) { page = s.substring(slash + 6); s = s.substring(0, slash + 5) }
        }
        if (!s.endsWith(".json")) s = "$s.json"
        // An empty page after the separator, as in "settings.json:", means the template root.
        return s to page?.ifEmpty { null }
    }

    /** Renders a bundled template (or one page) and overlays the values saved by tpl_click. */
    private fun tplRender(spec: String?, pageIndex: Int): Reply {
        val (tpl, page) = splitTemplate(spec)
        // Render and last-error read happen under one lock, so the error text belongs to this
        // render and not to another thread's.
        val (raw, e) = synchronized(EngineLock) {
            val r = SpxNative.nativeTplRender(tpl, page)
            r to (SpxNative.nativeTplLastError() ?: "")
        }
        // A null render answers -11 with the template, page and engine error.
        raw ?: return err(ERR_NOT_FOUND, "$tpl ${page ?: ""}: $e")
        val nodes = runCatching { JSONArray(raw) }.getOrElse {
            return err(ERR_BACKEND, "render JSON: ${it.message}")
        }
        // Saved values are loaded once and overlaid node by node onto the rendered JSON.
        val values = tplValues()
        for (i in 0 until nodes.length()) {
            val n = nodes.optJSONObject(i) ?: continue
            val p = n.optString("path", "")
            if (p.isEmpty()) continue
            // For example, template settings.json, page "audio" and node path "volume" give key
            // "settings.json.audio/volume", the same key tpl_click writes for "audio/volume".
            val key = qualified(tpl, page, p)
            if (values.has(key)) n.put("value", values.get(key))
        }
        // page_index is only echoed back; it does not change what is rendered.
        return ok(JSONObject()
            .put("template", tpl).put("page", page ?: JSONObject.NULL)
            .put("page_index", pageIndex).put("count", nodes.length()).put("nodes", nodes)
            .put("engine", "").put("error", e))
    }

    /**
     * Every stored preference value is converted to its string form, so overlaid values are always
     * strings.
     */
    private fun tplValues(): JSONObject {
        val prefs = ctx.getSharedPreferences("tplvalues", Context.MODE_PRIVATE)
        return JSONObject(prefs.all.mapValues { (_, v) -> v.toString() })
    }

    /** The tplvalues key grammar: "<template>.<page>/<path>", where a path that already starts
     *  with the page id is used as is. */
    private fun qualified(tpl: String, page: String?, path: String): String =
        "$tpl." + (if (page != null && !path.startsWith("$page/")) "$page/$path" else path)

    /** With a value: stores it in the tplvalues prefs under the key tplRender overlays.
     *  Without one: opens the page on the Settings screen.
     *  @param valueJson a JSON literal (null token / absent ⇒ open the page). */
    private fun tplClick(path: String?, valueJson: String?): Reply {
        // The path is trimmed; null or blank answers -12.
        val raw = path?.trim().orEmpty()
        if (raw.isEmpty()) return err(ERR_BAD_REQUEST, "missing path")
        // Paths without ".json" are read as settings.json pages, e.g. "audio/volume" becomes
        // ("settings.json", "audio/volume").
        val (tpl, page) = splitTemplate(if (raw.contains(".json")) raw else "settings.json:$raw")
        // A spec with no page part, such as "player.json", names no node and answers -12.
        val p = page ?: return err(ERR_BAD_REQUEST, "path names no node")
        val v = valueJson?.trim()
        // Null, empty or the literal "null" means open the page instead of storing a value.
        if (v.isNullOrEmpty() || v == "null") {
            // No value: render the page to check it exists, then show it on the Settings screen.
            val (nodes, e) = synchronized(EngineLock) {
                SpxNative.nativeTplRender(tpl, p) to (SpxNative.nativeTplLastError() ?: "")
            }
            // n is -1 when the render returned nothing or invalid JSON; a page with zero nodes is
            // also treated as missing.
            val n = nodes?.let { runCatching { JSONArray(it).length() }.getOrNull() } ?: -1
            if (n <= 0) return err(ERR_NOT_FOUND, "no page '$p$tpl $e")
            // The page is stored before navigating so the Settings screen can read it when it
            // appears.
            AgentHub.settingsPage.value = p
            AgentHub.navigate(AgentNav.Screen("settings"))
            return ok(JSONObject().put("template", tpl).put("opened_page", p).put("nodes", n))
        }
        // JSON literal → stored value (booleans as True/False, everything else as its text).
        val value = runCatching {
            when (val t = JSONTokener(v).nextValue()) {
                is Boolean -> if (t) "True" else "False"
                else -> t.toString()
            }
        }.getOrElse { v }
        // The key is the template plus the whole path, matching what qualified builds during
        // render.
        val key = "$tpl.$p"
        // commit writes synchronously, so a tpl_render right after this call sees the new value.
        tplValuesPrefs.edit().putString(key, value).commit()
        AgentHub.log("info", "templates", "tpl_click $key = $value")
        return ok(JSONObject().put("template", tpl).put("path", p).put("key", key)
            .put("value", value).put("persisted", "SharedPreferences tplvalues"))
    }

    /**
     * Opens the same "tplvalues" file that tplValues reads.
     */
    private val tplValuesPrefs: SharedPreferences
        get() = ctx.getSharedPreferences("tplvalues", Context.MODE_PRIVATE)

    /** Only shell-owned handlers run here: PlaybackClearPlaybackHistory clears the device's
     *  watch records. Anything else answers rc=-8 naming the unbundled handler registry. */
    private fun menuInvoke(handler: String?, argsJson: String?): Reply {
        // Only the part after the last '/' is compared, so
        // "menu/Playback/PlaybackClearPlaybackHistory" also matches.
        val h = handler?.trim().orEmpty()
        if (h.isEmpty()) return err(ERR_BAD_REQUEST, "missing handler")
        val sig = h.substringAfterLast('/')
        if (sig == "PlaybackClearPlaybackHistory") {
            // Clears the watch records that also feed the home rows.
            ShellState.clearWatch(ctx)
            return ok(JSONObject().put("handler", h)
                .put("done", "watch records cleared (sphrm_ input)"))
        }
        // Any other handler answers -8 and lists the handlers this bridge does run.
        return err(ERR_NOT_IMPL,
            "handler '$h' belongs to ralvimex-scorpioplayer-native-handler-registry, which is " +
            "not bundled on Android; shell-owned handlers: PlaybackClearPlaybackHistory")
    }

    /* ------------------------------------------------------------------------------ misc */

    private fun customAction(name: String?, argsJson: String?): Reply {
        // The action name is matched case-insensitively; malformed args JSON is treated as empty.
        val n = name?.trim()?.lowercase(Locale.ROOT).orEmpty()
        val args = runCatching { JSONObject(argsJson ?: "{}") }.getOrElse { JSONObject() }
        when (n) {
            "browse", "engine", "remote", "home", "agent", "settings" -> {
                // For settings the target page is set, or cleared to null when args has no page,
                // before navigating.
                if (n == "settings") AgentHub.settingsPage.value = args.optString("page", "").ifEmpty { null }
                // Navigation answers -4 when no shell UI consumed it.
                if (!AgentHub.navigate(AgentNav.Screen(n))) return err(ERR_STATE, "no shell on screen")
                return ok(JSONObject().put("screen", n))
            }
            "close_player", "back" -> {
                // With a player open, its close is posted to the main thread and the reply returns
                // before it runs; otherwise a Back navigation is sent.
                val h = player()
                if (h != null) AgentHub.post { h.close() } else AgentHub.navigate(AgentNav.Back)
                return ok(JSONObject().put("done", n))
            }
            // Remote-key pulse delivered to the screen in the foreground.
            "key" -> {
                // A missing action answers -12 with the accepted names.
                val a = args.optString("action", "")
                if (a.isEmpty()) return err(ERR_BAD_REQUEST,
                    "args.action (nav_up|nav_down|nav_left|nav_right|confirm|back|play_pause)")
                // The action string is forwarded as is; this branch does not check it against
                // those names.
                if (!AgentHub.navigate(AgentNav.Key(a))) return err(ERR_STATE, "no shell on screen")
                return ok(JSONObject().put("key", a))
            }
            // Agent status snapshot from the native core.
            "agent_status" -> {
                // The native status must be JSON text; anything else throws and is reported by
                // call as -9.
                return ok(JSONObject(SpxNative.nativeAgentStatus() ?: "{}"))
            }
            "help", "list" -> return ok(JSONObject()
                .put("actions", JSONArray(ACTIONS))
                .put("key_actions", "nav_up nav_down nav_left nav_right confirm back play_pause (TV)"))
            else -> return err(ERR_NOT_FOUND, "unknown action '$name${ACTIONS.joinToString()}")
        }
    }

    /**
     * Returned by help/list and echoed in the unknown-action error.
     */
    private val ACTIONS = listOf("home", "browse", "remote", "settings", "engine", "agent",
        "back", "close_player", "key", "agent_status", "list")

    /* ---------------------------------------------------------------------------- capture */

    /** PNG bytes of the requested screenshot (0 = video frame, otherwise UI); null when
     *  nothing could be captured. */
    @JvmStatic
    fun capture(which: Int): ByteArray? {
        // which 0 captures the video frame; any other value captures the whole window with the
        // video composited in.
        try {
            val bmp = if (which == 0) captureFrame() else captureUi()
            if (bmp == null) {
                AgentHub.log("warn", "capture", "${if (which == 0) "frame" else ""} capture produced nothing")
                return null
            }
            // The buffer starts at 256 KiB and grows as needed; PNG is lossless, so the quality
            // argument does not change the pixels.
            val out = ByteArrayOutputStream(256 * 1024)
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            AgentHub.log("info", "capture", "${if (which == 0) "frame" else ""} PNG ${bmp.width}${bmp.height} ${out.size()}")
            // The bitmap is recycled once encoded, since only the PNG bytes are returned.
            bmp.recycle()
            return out.toByteArray()
        } catch (t: Throwable) {
            // Failures are logged and answered with null rather than propagated.
            AgentHub.log("error", "capture", "capture($which) threw: $t")
            return null
        }
    }

    /** Copies the SurfaceView's current buffer via PixelCopy into a w×h bitmap. Blocks the
     *  calling thread (bounded); null on any failure or timeout. */
    private fun copySurface(sv: SurfaceView, w: Int, h: Int): Bitmap? {
        // The target bitmap is allocated before the request and recycled on every failure path
        // below.
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        // result is written on the copy thread and read here only after the latch is awaited,
        // which makes the write visible to this thread.
        var result = -1
        // The surface check and the request run on the UI thread; only the completion wait
        // runs here.
        val queued = AgentHub.onMain(2_000) {
            // An invalid surface returns false without making any request.
            if (!sv.holder.surface.isValid) return@onMain false
            PixelCopy.request(sv, bmp, { r -> result = r; latch.countDown() }, copyHandler)
            true
        }
        if (queued != true) { bmp.recycle(); return null }
        // Success needs both the completion within 3 s and a SUCCESS code.
        if (latch.await(3, TimeUnit.SECONDS) && result == PixelCopy.SUCCESS) return bmp
        AgentHub.log("warn", "capture", "PixelCopy(SurfaceView) result=$result")
        bmp.recycle()
        return null
    }

    /** Video frame capture, scaled so the long edge is at most 1920 px (each side at least 2);
     *  without known video dimensions the view size is used. */
    private fun captureFrame(): Bitmap? {
        // Needs an open player that has a SurfaceView; otherwise nothing is captured.
        val h = player() ?: return null
        val sv = h.surfaceView ?: return null
        val vw = h.engine.videoWidth
        val vh = h.engine.videoHeight
        val (dstW, dstH) = if (vw > 0 && vh > 0) {
            // Traces: 3840x2160 gives scale 0.5 and 1920x1080; 1280x720 keeps scale 1; 4000x1
            // gives 1920x0, raised to 1920x2.
            val scale = minOf(1.0, 1920.0 / maxOf(vw, vh))
            Pair((vw * scale).toInt().coerceAtLeast(2), (vh * scale).toInt().coerceAtLeast(2))
        } else {
            // View size is read on the main thread; a timeout or zero size gives null.
            val sz = AgentHub.onMain(1_000) { sv.width to sv.height } ?: return null
            if (sz.first <= 0 || sz.second <= 0) return null
            sz
        }
        // PixelCopy scales the surface content to the bitmap's size.
        return copySurface(sv, dstW, dstH)
    }

    /** Window capture via one PixelCopy.request(Window) at window size; when a video
     *  SurfaceView is on screen its own frame is copied and drawn underneath the window
     *  pixels. */
    private fun captureUi(): Bitmap? {
        // Carries the window size and surface geometry measured in one main-thread pass.
        data class Geo(val w: Int, val h: Int, val sv: SurfaceView?, val svRect: Rect?)

        val act = AgentHub.activity ?: return null
        // Reading all geometry in one main-thread block keeps the window size and surface position
        // consistent with each other.
        val geo = AgentHub.onMain(2_000) {
            val decor = act.window.decorView
            val h = player()
            // A surface is used only when it is attached and has a non-zero width.
            val sv = h?.surfaceView?.takeIf { it.isAttachedToWindow && it.width > 0 }
            val rect = sv?.let {
                val loc = IntArray(2)
                // Position in window coordinates, the same coordinate space as the window copy.
                it.getLocationInWindow(loc)
                Rect(loc[0], loc[1], loc[0] + it.width, loc[1] + it.height)
            }
            Geo(decor.width, decor.height, sv, rect)
        } ?: return null
        // A window not yet laid out has zero size and yields null.
        if (geo.w <= 0 || geo.h <= 0) return null

        val win = Bitmap.createBitmap(geo.w, geo.h, Bitmap.Config.ARGB_8888)
        val latch = CountDownLatch(1)
        var result = -1
        // The request is issued on the main thread; its completion comes back on the copy thread.
        val requested = AgentHub.onMain(2_000) {
            PixelCopy.request(act.window, Rect(0, 0, geo.w, geo.h), win,
                { r -> result = r; latch.countDown() }, copyHandler)
            true
        }
        // Queued, completed within 3 s and successful must all hold, or the window bitmap is
        // dropped.
        if (requested == true && latch.await(3, TimeUnit.SECONDS) && result == PixelCopy.SUCCESS) {
            // Draw the surface frame on black at its window position, then the window pixels
            // on top.
            val sv = geo.sv
            val r = geo.svRect
            if (sv != null && r != null) {
                // A second copy of the surface region; if it fails, that area stays black.
                val video = copySurface(sv, r.width(), r.height())
                val out = Bitmap.createBitmap(geo.w, geo.h, Bitmap.Config.ARGB_8888)
                val c = Canvas(out)
                // Drawn in order: black, then the video scaled into its rectangle, then the window
                // on top, so UI drawn over the video stays visible.
                c.drawColor(Color.BLACK)
                if (video != null) {
                    c.drawBitmap(video, null, r, Paint(Paint.FILTER_BITMAP_FLAG))
                    video.recycle()
                }
                c.drawBitmap(win, 0f, 0f, null)
                // The window bitmap is recycled once drawn into the composite.
                win.recycle()
                return out
            }
            // Without a video surface on screen, the window copy is returned unchanged.
            return win
        }
        // Reached on a timeout, a failed request or a non-success code; the result is logged
        // before the bitmap is freed.
        AgentHub.log("warn", "capture", "PixelCopy(Window) result=$result")
        win.recycle()
        return null
    }
}
