package net.ralvimex.scorpioplayer2027.engine

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge to the native remote-control engine: command table, pairing,
 * key registration and sending `{"Command": N}` payloads to a host.
 */
object Remote {

    /** Diagnose string from the most recent command call (empty if fine). */
    var lastError: String = ""
        private set

    /** Command table from the engine; entries with a negative id are dropped. */
    fun commands(): List<RemoteCommand> {
        if (!SpxNative.isLoaded()) return emptyList()
        val json = SpxNative.nativeRemoteCommands() ?: return emptyList()
        // A parse failure drops the whole table. A successful parse leaves any earlier lastError
        // untouched.
        return try {
            val arr = JSONObject(json).optJSONArray("commands") ?: JSONArray()
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                RemoteCommand(
                    id = o.optInt("id", -1),
                    name = o.optString("name", ""),
                )
            }.filter { it.id >= 0 }
        } catch (t: Throwable) {
            lastError = "commands JSON: ${t.message}"
            emptyList()
        }
    }

    /** Pairing payload from the engine; null when the engine is
     *  unavailable or the payload can't be parsed. */
    fun beginPairing(deviceId: String): JSONObject? {
        if (!SpxNative.isLoaded()) return null
        val raw = SpxNative.nativeRemoteBeginPairing(deviceId) ?: return null
        return try { JSONObject(raw) } catch (_: Throwable) { null }
    }

    /** Register the pairing secret in phone role. Returns the native
     *  result, or -100 when the engine is not loaded; detail via [lastError]. */
    fun registerAsPhone(secretB64: String): Int {
        if (!SpxNative.isLoaded()) return -100
        // The engine's error text replaces lastError after every attempt, success included.
        val rc = SpxNative.nativeRemoteRegisterKey(2, secretB64)
        lastError = SpxNative.nativeRemoteLastError() ?: ""
        return rc
    }

    /**
     * False when the engine isn't loaded. Only a native result of exactly 1 counts.
     */
    fun keyRegistered(): Boolean = SpxNative.isLoaded() && SpxNative.nativeRemoteKeyRegistered() == 1

    fun resetKeys() {
        // Does nothing when the engine isn't loaded.
        if (SpxNative.isLoaded()) SpxNative.nativeRemoteResetKeys()
    }

    /** Resolve a command name to its id; -1 when the engine is not loaded. */
    fun commandId(name: String): Int =
        if (SpxNative.isLoaded()) SpxNative.nativeRemoteCommandId(name) else -1

    /** Send a command by name to the given host. Returns the native result,
     *  -5 for an unknown command name, or -100 when the engine is not loaded. */
    fun send(name: String, host: String, port: Int): Int {
        if (!SpxNative.isLoaded()) return -100
        // The name is resolved by the engine directly, so commands() need not be called first.
        val id = SpxNative.nativeRemoteCommandId(name)
        if (id < 0) {
            lastError = "unknown command $name"
            return -5
        }
        // The id is an Int, so no escaping is needed. For example, id 7 gives {"Command":7}.
        val payload = "{\"Command\":$id}"
        val rc = SpxNative.nativeRemoteSend(payload, host, port)
        lastError = SpxNative.nativeRemoteLastError() ?: ""
        return rc
    }
}
