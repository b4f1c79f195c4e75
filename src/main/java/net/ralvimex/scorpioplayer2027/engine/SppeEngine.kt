package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.Surface
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Single entry point for the SCORPIOPLAYER ENGINE.
 *
 * While pumping, control calls are marshalled onto one dedicated thread (named "sppe-pump");
 * called from that thread, or when no pump is running, they execute directly. The read-only
 * accessors call into native directly. The pump thread runs at slightly-above-default priority.
 */
class SppeEngine(context: Context) {

    private val appContext: Context = context.applicationContext

    // Built lazily on first use: the fonts directory and, when available, the CA bundle.
    private val defaultConfig: String by lazy {
        // The ca_file key is left out entirely when no CA bundle path is available.
        val ca = SppeCaBundle.path(appContext)?.let { ",\"ca_file\":${jsonString(it)}" } ?: ""
        "{\"fonts_dir\":${jsonString(SppeFonts.directory(appContext))}$ca}"
    }

    private val pumping = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)

    @Volatile private var handle: Long = 0L
    @Volatile private var surface: Surface? = null
    @Volatile private var forceSoftware = false
    private var pfd: ParcelFileDescriptor? = null
    private var thread: ScheduledExecutorService? = null

    /** Called on the pump thread every tick with the status JSON. */
    @Volatile var onStats: ((String) -> Unit)? = null

    /** Called on the pump thread on every tick while the current open is at end of file. */
    @Volatile var onEnded: (() -> Unit)? = null

    /**
     * Called on the pump thread when the open's video dimensions become known or
     * change. Only fires on change.
     */
    @Volatile var onVideoSizeChanged: ((width: Int, height: Int) -> Unit)? = null

    /** Last known video dimensions of the current open (0 until known). */
    @Volatile var videoWidth: Int = 0
        private set
    @Volatile var videoHeight: Int = 0
        private set

    /**
     * True once any open has created a handle, even if that open failed.
     */
    val isOpen: Boolean get() = handle != 0L

    // --- open ---------------------------------------------------------------

    /**
     * Open an absolute filesystem path. Returns the native open result, or -1000 when the
     * native lib failed to load (the message is in [lastError]).
     */
    fun open(path: String, configJson: String = "{}"): Int = onThread {
        // Here the handle is still 0, so lastError() reports nativeOpenError().
        if (SppeNative.ensureLoaded() != null) return@onThread -1000
        val h = handleOrCreate()
        // Pushes a surface and software flag that were set before any handle existed, before the
        // open runs.
        applySurface()
        SppeNative.nativeOpenPath(h, path, withDefaults(configJson))
    }

    /** Open a content Uri by adopting a descriptor from the ContentResolver. */
    fun open(uri: Uri, configJson: String = "{}"): Int = onThread {
        if (SppeNative.ensureLoaded() != null) return@onThread -1000
        val descriptor = try {
            appContext.contentResolver.openFileDescriptor(uri, "r")
        } catch (t: Throwable) {
            Log.e("SppeEngine", "openFileDescriptor($uri) failed", t)
            null
        } ?: return@onThread -1001
        adoptAndOpen(descriptor, uri.lastPathSegment ?: uri.toString(), configJson)
    }

    /**
     * Open an already-acquired descriptor.
     * The descriptor is dup'd and the dup is handed to the SPPE engine, while [pfd]
     * is kept here so the original stays alive until [close].
     */
    fun open(fd: ParcelFileDescriptor, nameHint: String?, configJson: String = "{}"): Int =
        onThread { adoptAndOpen(fd, nameHint ?: "fd", configJson) }

    private fun adoptAndOpen(p: ParcelFileDescriptor, name: String, configJson: String): Int {
        val h = handleOrCreate()
        applySurface()
        // Release any previously held descriptor before replacing it.
        try { pfd?.close() } catch (_: Throwable) {}
        // Stored before the dup, so even on -1002 the descriptor is held until the next open or
        // close.
        pfd = p
        // Hand the dup to native.
        val dup = runCatching { p.dup() }.getOrNull() ?: return -1002
        // detachFd hands the raw descriptor to native, which then owns closing it; the dup wrapper
        // no longer does.
        val rawFd = dup.detachFd()
        return SppeNative.nativeOpenFd(h, rawFd, name, withDefaults(configJson), 0L, 0L)
    }

    /** Empty or bare-`{}` config is replaced by the default config. */
    private fun withDefaults(configJson: String): String =
        if (configJson.trim() in arrayOf("", "{}")) defaultConfig else configJson

    private fun handleOrCreate(): Long {
        var v = handle
        if (v == 0L) {
            v = SppeNative.nativeCreate()
            handle = v
        }
        return v
    }

    // --- surface ------------------------------------------------------------

    fun setSurface(surface: Surface?) {
        // Stored first so a later open still applies it when there is no handle yet.
        this.surface = surface
        onThreadVoid {
            if (handle != 0L) SppeNative.nativeSetSurface(handle, surface)
        }
    }

    private fun applySurface() {
        val h = handle
        if (h == 0L) return
        SppeNative.nativeSetSurface(h, surface)
        SppeNative.nativeSetForceSoftware(h, forceSoftware)
    }

    /** Diagnostic: force the software decode+blit path (skip NDK hardware decode). */
    fun setForceSoftware(on: Boolean) {
        forceSoftware = on
        onThreadVoid { if (handle != 0L) SppeNative.nativeSetForceSoftware(handle, on) }
    }

    // --- pump thread --------------------------------------------------------

    /**
     * Start the ~250 Hz pump. Each tick pumps briefly, renders the current subtitle, syncs the
     * video size, reports stats and checks for end-of-file.
     */
    fun startPumping() {
        // The CAS ensures only one executor is ever created; once closed, pumping never restarts.
        if (closed.get() || !pumping.compareAndSet(false, true)) return
        val ex = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, PUMP_THREAD).apply { priority = Thread.NORM_PRIORITY + 1 }
        }
        thread = ex
        // The 4 ms delay counts from the end of each tick, so a tick that blocks in nativePump
        // pushes the next one back rather than stacking runs.
        ex.scheduleWithFixedDelay({
            val h = handle
            // Ticks keep firing while there is no handle; they just do nothing until an open
            // creates one.
            if (closed.get() || h == 0L) return@scheduleWithFixedDelay
            // Catching everything keeps the periodic task alive, since an exception escaping a
            // scheduleWithFixedDelay task cancels all later runs.
            try {
                SppeNative.nativePump(h, PUMP_MAX_WAIT_MS)
                SppeNative.nativeRenderSubtitle(h, SppeNative.nativeClockNow(h))
                // Report the video size as soon as it resolves or changes.
                syncVideoSize(h)
                onStats?.invoke(SppeNative.nativeStatusJson(h) ?: "")
                // Fires on every tick at end of file, not once, so listeners must tolerate
                // repeats.
                if (SppeNative.nativeEof(h) != 0) onEnded?.invoke()
            } catch (t: Throwable) {
                Log.e("SppeEngine", "pump step failed", t)
            }
        }, 0L, PUMP_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    private fun syncVideoSize(h: Long) {
        val geo = IntArray(2)
        // A nonzero result means the size is not yet known; the stored values are left as they
        // are.
        if (SppeNative.nativeVideoSize(h, geo) != 0) return
        val w = geo[0]
        val hh = geo[1]
        // Zero or negative sizes are ignored and keep the last known values, so the callback fires
        // only for a real new size.
        if (w > 0 && hh > 0 && (w != videoWidth || hh != videoHeight)) {
            videoWidth = w
            videoHeight = hh
            onVideoSizeChanged?.invoke(w, hh)
        }
    }

    fun stopPumping() {
        pumping.set(false)
        // Later control calls run directly on the caller, because thread is null.
        val ex = thread
        ex?.shutdown()
        thread = null
        // A tick already running finishes before the caller goes on (close destroys the handle
        // next); the pump thread itself can't wait for its own tick.
        if (Thread.currentThread().name != PUMP_THREAD) ex?.awaitTermination(30, TimeUnit.SECONDS)
    }

    // --- subgen RGBA overlay (drawn on top of the video) --------------------

    /**
     * Fill [geo] (length 5: w, h, x, y, blank) and, when an overlay frame is ready, [dst]
     * with the current composited text bitmap. Returns the frame generation;
     * the caller re-draws into a cached bitmap only when that changes.
     */
    fun drawOverlay(dst: ByteArray?, geo: IntArray): Int {
        val h = handle
        if (h == 0L) return 0
        // Runs on the caller's thread, so the size can resolve here before the pump's next tick.
        if (videoWidth == 0) syncVideoSize(h)
        SppeNative.nativeOverlayGeometry(h, geo)
        if (dst != null && geo[4] == 0) SppeNative.nativeOverlayPixels(h, dst)
        return SppeNative.nativeOverlayGeneration(h)
    }

    /** Cheap generation poll; no pixel copy. */
    fun overlayGeneration(): Int =
        if (handle == 0L) 0 else SppeNative.nativeOverlayGeneration(handle)

    /** Pushes a [w]x[h] test overlay at the current clock. */
    fun pushTestOverlay(w: Int, h: Int): Int =
        onThread { SppeNative.nativeTestOverlay(handle, w, h, clockTicks()) }

    /** HW-decode diagnostic counters. */
    fun hwFrames(): Int = if (handle == 0L) 0 else SppeNative.nativeHwFrames(handle)
    fun swBlitted(): Int = if (handle == 0L) 0 else SppeNative.nativeSwBlitted(handle)
    fun audioWrites(): Int = if (handle == 0L) 0 else SppeNative.nativeAudioWrites(handle)
    fun audioDrops(): Int = if (handle == 0L) 0 else SppeNative.nativeAudioDrops(handle)
    /** HW packet submit failures (0 = clean). */
    fun hwSubmitFailures(): Int = if (handle == 0L) 0 else SppeNative.nativeHwSubmitFail(handle)
    fun hdrCalls(): Int = if (handle == 0L) 0 else SppeNative.nativeHdrCalls(handle)
    fun dataSpace(): Int = if (handle == 0L) 0 else SppeNative.nativeDataSpace(handle)
    fun outBitDepth(): Int = if (handle == 0L) 0 else SppeNative.nativeOutBitDepth(handle)
    /** Decoder output color-format integer (-1 when nothing is open). */
    fun outColorFormat(): Int = if (handle == 0L) -1 else SppeNative.nativeOutColorFormat(handle)
    /** Cumulative successful subgen overlay pushes. */
    fun overlayPushes(): Int = if (handle == 0L) 0 else SppeNative.nativeOverlayPushes(handle)
    /** Subgen render backend diagnostics. */
    fun backendLog(): String? = if (handle == 0L) null else SppeNative.nativeBackendLog(handle)

    // --- transport ----------------------------------------------------------
    //
    // The player-control group (pump/play/pause/seek/rate/select/...) is marshalled onto the
    // "sppe-pump" thread via onThread. The read-only accessors below call native directly.

    fun pump(maxWaitMs: Int = PUMP_MAX_WAIT_MS): Int =
        onThread { SppeNative.nativePump(handle, maxWaitMs) }
    fun renderSubtitle(atTicks: Long = clockTicks()): Int =
        onThread { SppeNative.nativeRenderSubtitle(handle, atTicks) }
    fun play(): Int = onThread { SppeNative.nativePlay(handle) }
    fun pause(): Int = onThread { SppeNative.nativePause(handle) }
    fun setRate(rate: Double): Int = onThread { SppeNative.nativeSetRate(handle, rate) }
    /** Audio delay in 100-ns ticks. */
    fun setAudioDelay(ticks: Long): Int =
        onThread { SppeNative.nativeSetAudioDelay(handle, ticks) }
    fun seek(ticks: Long, mode: Int = 0): Int =
        onThread { SppeNative.nativeSeek(handle, ticks, mode) }
    /**
     * seekTo(2.0) seeks to 20,000,000 ticks.
     */
    fun seekTo(seconds: Double, mode: Int = 0): Int =
        seek(secondsToTicks(seconds), mode)
    fun select(
        video: Int = -1, audio: Int = -1, subPrimary: Int = -1, subSecondary: Int = -1,
    ): Int = onThread { SppeNative.nativeSelect(handle, video, audio, subPrimary, subSecondary) }
    fun selected(kind: Int): Int = onThread { SppeNative.nativeSelected(handle, kind) }

    // --- read-only state ----------------------------------------------------

    fun clockTicks(): Long = if (handle != 0L) SppeNative.nativeClockNow(handle) else 0L
    fun clockSeconds(): Double = ticksToSeconds(clockTicks())
    fun durationTicks(): Long = if (handle != 0L) SppeNative.nativeDuration(handle) else 0L
    fun durationSeconds(): Double = ticksToSeconds(durationTicks())
    fun isEof(): Boolean = handle != 0L && SppeNative.nativeEof(handle) != 0
    /** Position the current open actually landed on after the last seek. */
    fun lastSeekLandedSeconds(): Double =
        if (handle == 0L) 0.0 else ticksToSeconds(SppeNative.nativeLastSeekLanded(handle))
    fun infoJson(): String? = if (handle == 0L) null else SppeNative.nativeInfoJson(handle)
    fun statusJson(): String? = if (handle == 0L) null else SppeNative.nativeStatusJson(handle)
    fun streamJson(index: Int): String? =
        if (handle == 0L) null else SppeNative.nativeStreamJson(handle, index)
    fun streamCount(): Int = if (handle == 0L) 0 else SppeNative.nativeStreamCount(handle)
    fun subCount(): Int = if (handle == 0L) 0 else SppeNative.nativeSubCount(handle)
    fun subJson(ordinal: Int): String? =
        if (handle == 0L) null else SppeNative.nativeSubJson(handle, ordinal)
    fun subText(ordinal: Int): String? =
        if (handle == 0L) null else SppeNative.nativeSubText(handle, ordinal)
    fun lastError(): String? =
        if (handle == 0L) SppeNative.nativeOpenError() else SppeNative.nativeLastError(handle)
    fun backendName(): String? = if (handle == 0L) null else SppeNative.nativeBackend(handle)

    // --- close --------------------------------------------------------------

    fun close() {
        // Only the first close tears down; repeat calls return at once.
        if (!closed.compareAndSet(false, true)) return
        stopPumping()
        val h = handle
        // Zeroed before the native close so accessors fall back to their defaults rather than
        // using a handle being destroyed.
        handle = 0L
        // The closed flag keeps the pump from touching the handle again.
        if (h != 0L) {
            runCatching { SppeNative.nativeClose(h) }
            // Wrapped separately so a failing nativeClose still lets destroy run.
            runCatching { SppeNative.nativeDestroy(h) }
        }
        runCatching { pfd?.close() }
        pfd = null
    }

    // --- thread marshalling -------------------------------------------------

    private fun <T> onThread(block: () -> T): T {
        // Calls already on the pump thread run inline, because submitting to the single-thread
        // executor and waiting on it from that same thread would never return.
        if (Thread.currentThread().name == PUMP_THREAD) return block()
        val ex = thread
        // With no pump, or after stopPumping, the block runs on the caller's thread instead.
        if (ex == null || ex.isShutdown) return block()
        // Bound the wait so a stalled native call can't hang the caller forever.
        return try {
            // A timeout abandons the wait but not the task, which may still run later on the pump
            // thread.
            ex.submit(Callable { block() }).get(30, TimeUnit.SECONDS)
        } catch (t: Throwable) {
            // Both a timeout and an exception thrown by the block reach the caller as
            // IllegalStateException.
            throw IllegalStateException("sppe engine call failed: ${t.message}", t)
        }
    }

    private fun onThreadVoid(block: () -> Unit) = onThread(block).let { }

    companion object {
        const val TICKS_PER_SECOND = 10_000_000L

        /** Pump thread name; onThread() uses it to detect calls already on the pump. */
        private const val PUMP_THREAD = "sppe-pump"

        /** Per-tick poll of the native engine. 4 ms ≈ 250 Hz. */
        private const val PUMP_INTERVAL_MS = 4L

        /** Max time a single pump tick blocks waiting for data/render. */
        private const val PUMP_MAX_WAIT_MS = 2

        /**
         * Truncates toward zero; 1.5 s gives 15,000,000 ticks.
         */
        fun secondsToTicks(s: Double): Long = (s * TICKS_PER_SECOND).toLong()
        /**
         * 25,000,000 ticks gives 2.5 s.
         */
        fun ticksToSeconds(t: Long): Double = t.toDouble() / TICKS_PER_SECOND.toDouble()

        private fun jsonString(s: String): String = JSONObject.quote(s)

        /** Non-null when the natives failed to load. Lazily resolved + cached. */
        @Volatile private var loadError: String? = null

        @JvmStatic
        fun loadError(): String? {
            // Only a failure message is cached; while loading succeeds the result is null, so each
            // call runs ensureLoaded again.
            if (loadError == null) loadError = SppeNative.ensureLoaded()
            return loadError
        }

        @JvmStatic
        fun version(): String? = if (loadError() == null) SppeNative.nativeVersion() else null

        /** Headless NDK decode probe; null when the natives failed to load. */
        @JvmStatic
        fun ndkDecodeProbe(path: String, surface: Surface?, mode: Int = 0): String? =
            if (loadError() == null) SppeNative.nativeNdkDecodeProbe(path, surface, mode) else null

    }
}
