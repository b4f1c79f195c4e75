package net.ralvimex.scorpioplayer2027.ui

/** Top-level destinations: the full-screen player or the tab UI. */
sealed class Route {
    /**
     * A different nonce keeps otherwise equal Play routes unequal under data-class equality.
     */
    data class Play(val url: String, val title: String, val nonce: Long = 0) : Route()
    object Tabs : Route()
}
