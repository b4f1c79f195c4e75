package net.ralvimex.scorpioplayer2027.engine

/**
 * Raw JNI surface of the bundled SPX library (`libspx.so`).
 *
 * Every call path loads the library through [ensureLoaded], which records
 * the outcome in [loaded].
 */
object SpxNative {
    /**
     * Three states: null means not tried yet, "" means loaded, and any other text is the cached
     * load error.
     */
    @Volatile private var loaded: String? = null

    /**
     * Load libspx.so if it hasn't been loaded yet. Returns null on success,
     * or a human-readable load-error string on failure (mirrors
     * [SppeNative.ensureLoaded]).
     */
    fun ensureLoaded(): String? {
        // A cached failure is returned as is, so a failed load is never retried, unlike
        // SppeNative.
        loaded?.let { return if (it.isEmpty()) null else it }
        val err = try {
            System.loadLibrary("spx")
            ""
        } catch (t: Throwable) {
            // Throwable.toString includes the class name, so a failure is never stored as "" and
            // mistaken for success.
            t.message ?: t.toString()
        }
        loaded = err
        return err.ifEmpty { null }
    }

    /**
     * Calling this attempts the load, so the first Tpl call loads libspx.so.
     */
    fun isLoaded(): Boolean = ensureLoaded() == null

    // --- BridgeApi ------------------------------------------------------
    external fun nativeLoad(): String?
    external fun nativeHome(inputsJson: String?): String?
    external fun nativeFolderApply(listingJson: String?, sortBy: Int, desc: Int): String?
    external fun nativeFsList(fullUrl: String?, folder: String?, relpath: String?): Int
    external fun nativeBindTransport(): Boolean
    external fun nativeFsParseHtml(html: String?, pageUrl: String?): Int
    external fun nativeFsResult(): String?
    external fun nativeFsSetKey(key: String?): Int
    external fun nativeTplInit(bundlePath: String?, language: String?, formFactor: String?): Int
    external fun nativeTplNavDepth(): Int
    external fun nativeTplTemplateCount(): Int
    external fun nativeTplSetFormFactor(ff: String?): Int
    external fun nativeTplRender(template: String?, page: String?): String?
    external fun nativeTplLastError(): String?
    // --- FocusEngine / keycode mapper ----------------------------------
    external fun nativeTplFocusBuild(template: String?, page: String?): Int
    external fun nativeTplFocusCount(): Int
    external fun nativeTplFocusField(i: Int, field: String?): String?
    external fun nativeTplFocusIndex(): Int
    external fun nativeTplFocusSet(i: Int): Int
    external fun nativeTplFocusApply(action: String?): Int
    external fun nativeTplActionFromAndroidKeycode(keyCode: Int): String?
    // --- agent -----------------------------------------------------------
    external fun nativeAgentStart(configJson: ByteArray?): String?
    external fun nativeAgentStop()
    external fun nativeAgentStatus(): String?
    external fun nativeAgentBind(): String?
    external fun nativeAgentPairBegin(ttlSeconds: Int): String?
    external fun nativeAgentRevokeTokens(): Int
    // --- remote ------------------------------------------------------------
    external fun nativeRemoteResetKeys(): Int
    external fun nativeRemoteRegisterKey(senderId: Int, secretB64: String?): Int
    external fun nativeRemoteKeyRegistered(): Int
    external fun nativeRemoteBeginPairing(deviceId: String?): String?
    external fun nativeRemoteSend(payloadJson: String?, host: String?, port: Int): Int
    external fun nativeRemoteCommands(): String?
    external fun nativeRemoteCommandId(name: String?): Int
    external fun nativeRemoteLastError(): String?

    // --- remote receiver lifecycle ----------------------------------------
    external fun nativeRemoteReceiverStart(port: Int, deviceId: String?): String?
    external fun nativeRemoteReceiverStop()
    external fun nativeRemoteReceiverPoll(timeoutMs: Int): String?
}
