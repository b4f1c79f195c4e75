package net.ralvimex.scorpioplayer2027.engine

/**
 * TV remote / focus-ring facade over the engine's template focus,
 * navigation and keycode-mapping natives.
 *
 *     TvFocus.build("home")
 *     // … render nodes() returned …
 *     onKeyDown(keyCode) -> TvFocus.apply(TvFocus.actionFor(keyCode))
 */
object TvFocus {

    /** Tell the engine we're running on a TV form factor.
     *  Returns -100 when the engine isn't loaded. */
    fun setFormFactorTv(): Int {
        if (!SpxNative.isLoaded()) return -100
        return SpxNative.nativeTplSetFormFactor("tv")
    }

    /** Build the focus ring for [template], optionally for [page].
     *  Returns the engine's result code, or -100 when the engine
     *  isn't loaded. */
    fun build(template: String, page: String? = null): Int {
        if (!SpxNative.isLoaded()) return -100
        // Only the ring build is serialised on EngineLock. The other focus calls here reach the
        // engine without taking it.
        return synchronized(EngineLock) {
            SpxNative.nativeTplFocusBuild(template, page)
        }
    }

    /** Apply a TV-remote action. Returns the engine's result code,
     *  or -100 when the engine isn't loaded. */
    fun apply(action: String): Int {
        if (!SpxNative.isLoaded()) return -100
        return SpxNative.nativeTplFocusApply(action)
    }

    /** Leave the current sub-page. */
    fun back(): Int = apply("back")

    /** Activate the focused node: enter its page, flip its toggle or step its value. */
    fun activate(): Int = apply("confirm")

    /** Move the focus to node [i]; -100 when the engine isn't loaded. */
    fun focus(i: Int): Int {
        if (!SpxNative.isLoaded()) return -100
        return SpxNative.nativeTplFocusSet(i)
    }

    /** Current focus index; -1 when the engine isn't loaded. */
    fun index(): Int {
        if (!SpxNative.isLoaded()) return -1
        return SpxNative.nativeTplFocusIndex()
    }

    /** Current navigation depth; 0 when the engine isn't loaded. */
    fun depth(): Int {
        if (!SpxNative.isLoaded()) return 0
        return SpxNative.nativeTplNavDepth()
    }

    /** Snapshot every focusable node currently in the ring. */
    fun nodes(): List<FocusNode> {
        if (!SpxNative.isLoaded()) return emptyList()
        val n = SpxNative.nativeTplFocusCount()
        // A zero or negative count yields an empty list. Fields are read one native call at a
        // time, outside EngineLock.
        return (0 until maxOf(0, n)).map { i ->
            FocusNode(
                i,
                nodeField(i, "type"),
                nodeField(i, "display"),
                nodeField(i, "text"),
                nodeField(i, "path"),
                nodeField(i, "child_page"),
                nodeField(i, "row").toIntOrNull() ?: 0,
                nodeField(i, "col").toIntOrNull() ?: 0,
            )
        }
    }

    /**
     * A null field becomes "", so an absent field and an empty one look the same. Row and col then
     * parse to 0, like a real first row.
     */
    private fun nodeField(i: Int, k: String): String =
        SpxNative.nativeTplFocusField(i, k) ?: ""

    /**
     * Resolve a raw Android KeyEvent keyCode into a TV action string
     * using the engine's mapping; empty when unavailable.
     */
    fun actionFor(keyCode: Int): String =
        if (SpxNative.isLoaded()) SpxNative.nativeTplActionFromAndroidKeycode(keyCode) ?: "" else ""
}
