/*
 * Declares the JNI entry points of the bundled native playback backend as external functions on
 * one singleton, plus a guard that loads its shared library. Callers should get null from
 * ensureLoaded before any external call, because calling a native method whose library is not
 * loaded throws UnsatisfiedLinkError. Most calls take the Long handle returned by nativeCreate,
 * which carries the player state shared by the open, pump, seek, stream and overlay calls until
 * nativeDestroy. Only nativeVersion, nativeCreate, nativeOpenError and nativeNdkDecodeProbe take
 * no handle.
 */
package net.ralvimex.scorpioplayer2027.engine

import android.view.Surface

/**
 * Raw JNI surface of the bundled SPPE Android backend
 * (`libsppe-android-backend.so`).
 */
internal object SppeNative {
    /**
     * Volatile so that a successful load on one thread is seen by others; it becomes true only
     * after loadLibrary returns normally.
     */
    @Volatile private var loaded = false

    /** Returns null on success, or a load-error string on failure. */
    fun ensureLoaded(): String? {
        // A failed load leaves the flag false, so each later call tries loadLibrary again and
        // builds a new message.
        if (loaded) return null
        // Catching Throwable also covers UnsatisfiedLinkError and other Errors, which are not
        // Exceptions, so a missing library becomes a returned string rather than a crash.
        return try {
            // The platform adds the lib prefix and .so suffix, so this name resolves to
            // libsppe-android-backend.so.
            System.loadLibrary("sppe-android-backend")
            loaded = true
            null
        } catch (t: Throwable) {
            "System.loadLibrary(sppe-android-backend) failed: ${t.message}"
        }
    }

    /**
     * Only reads the flag and never tries a load, unlike ensureLoaded.
     */
    val isLoaded: Boolean get() = loaded

    // --- lifecycle / error ----------------------------------------------
    external fun nativeVersion(): String
    external fun nativeLastError(handle: Long): String?
    external fun nativeCreate(): Long
    external fun nativeDestroy(handle: Long)
    external fun nativeSetSurface(handle: Long, surface: Surface?)
    external fun nativeSetForceSoftware(handle: Long, on: Boolean)
    external fun nativeOpenError(): String?

    // --- open / transport / inspect -------------------------------------
    external fun nativeOpenPath(handle: Long, path: String, configJson: String?): Int
    external fun nativeOpenFd(handle: Long, fd: Int, nameHint: String?, configJson: String?,
                              startOffset: Long, length: Long): Int
    external fun nativeDuration(handle: Long): Long
    external fun nativeInfoJson(handle: Long): String?
    external fun nativeSetRate(handle: Long, rate: Double): Int
    external fun nativePlay(handle: Long): Int
    external fun nativePause(handle: Long): Int
    external fun nativeClose(handle: Long)

    // --- pump / clock -----------------------------------------------------
    external fun nativePump(handle: Long, maxWaitMs: Int): Int
    external fun nativeClockNow(handle: Long): Long
    external fun nativeEof(handle: Long): Int

    // --- probes / counters ----------------------------------------------
    external fun nativeStatusJson(handle: Long): String?
    external fun nativeAudioWrites(handle: Long): Int
    external fun nativeAudioDrops(handle: Long): Int
    external fun nativeHwFrames(handle: Long): Int
    external fun nativeHwSubmitFail(handle: Long): Int
    external fun nativeSwBlitted(handle: Long): Int
    external fun nativeOverlayPushes(handle: Long): Int
    external fun nativeOverlayGeneration(handle: Long): Int
    external fun nativeLastSeekLanded(handle: Long): Long
    external fun nativeHdrCalls(handle: Long): Int
    external fun nativeOutBitDepth(handle: Long): Int
    external fun nativeOutColorFormat(handle: Long): Int
    external fun nativeDataSpace(handle: Long): Int
    external fun nativeBackend(handle: Long): String?
    external fun nativeBackendLog(handle: Long): String?

    // --- streams / subtitles --------------------------------------------
    external fun nativeStreamCount(handle: Long): Int
    /**
     * Converts an ordinal position into the stream index that nativeStreamJson takes, whereas
     * nativeSubJson and nativeSubText take ordinals directly.
     */
    external fun nativeStreamIndexAt(handle: Long, ordinal: Int): Int
    external fun nativeStreamJson(handle: Long, index: Int): String?
    external fun nativeSubCount(handle: Long): Int
    external fun nativeSubJson(handle: Long, ordinal: Int): String?
    external fun nativeSubText(handle: Long, ordinal: Int): String?
    external fun nativeSelect(handle: Long, video: Int, audio: Int,
                              sub: Int, sub2: Int): Int
    external fun nativeSelected(handle: Long, kind: Int): Int
    /** Fill [out] with the video size. */
    external fun nativeVideoSize(handle: Long, out: IntArray): Int

    // --- overlay ----------------------------------------------------------
    external fun nativeOverlayGeometry(handle: Long, out: IntArray): Int
    external fun nativeOverlayPixels(handle: Long, dst: ByteArray): Int

    // --- seek ------------------------------------------------------------
    external fun nativeSeek(handle: Long, ticks: Long, mode: Int): Int
    external fun nativeSetAudioDelay(handle: Long, ticks: Long): Int

    // --- subtitle/OSD bitmap -------------------------------------------
    external fun nativeRenderSubtitle(handle: Long, atTicks: Long): Int
    external fun nativeTestOverlay(handle: Long, w: Int, h: Int, pts: Long): Int

    // --- NDK decoder pipeline -------------------------------------------
    external fun nativeNdkDecodeProbe(path: String?, surface: Surface?, mode: Int): String?
}
