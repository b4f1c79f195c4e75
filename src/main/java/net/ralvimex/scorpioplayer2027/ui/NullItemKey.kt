package net.ralvimex.scorpioplayer2027.ui

/** Default per-item content type: none. */
private object NullItemKey : (Any) -> Any? {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(item: Any): Any? = null
}
