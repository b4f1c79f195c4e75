package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONObject

/**
 * In-process TV-remote receiver backed by the engine. Caller polls
 * for incoming messages with `poll` and hands their commands to
 * `TvActivity.applyRemote`.
 */
object TvRemoteReceiver {

    /** Start the receiver on `port` for `deviceId`.
     *  Returns the engine's JSON reply, or null on failure. */
    fun start(port: Int, deviceId: String): JSONObject? {
        if (!SpxNative.isLoaded()) return null
        val raw = SpxNative.nativeRemoteReceiverStart(port, deviceId) ?: return null
        // A reply that isn't valid JSON also gives null, the same as a failed start.
        return runCatching { JSONObject(raw) }.getOrNull()
    }

    /** Poll for one incoming message, waiting up to `timeoutMs`.
     *  Returns null when nothing arrived or the engine isn't loaded. */
    fun poll(timeoutMs: Int): String? {
        if (!SpxNative.isLoaded()) return null
        return SpxNative.nativeRemoteReceiverPoll(timeoutMs)
    }

    /**
     * Does nothing when the engine isn't loaded, so it can be called unconditionally.
     */
    fun stop() { if (SpxNative.isLoaded()) SpxNative.nativeRemoteReceiverStop() }
}
