package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.Widget

// Default content type for an indexed lazy list entry: none.
internal class IndexedContentType(private val items: List<Widget>) : Function1<Int, Any?> {
	override operator fun invoke(i: Int): Any? {
        // Indexed only so an out-of-range i still throws.
        items[i]
        return null
    }
}
