package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.Widget

// Item key for an indexed lazy list entry.
internal class IndexedItemKey(
    private val key: Function2<Int, Widget, Any>,
    private val items: List<Widget>
) : Function1<Int, Any> {
	/**
	 * Indexing items[i] throws if i is outside the list.
	 */
	override operator fun invoke(i: Int): Any = key(i, items[i])
}
