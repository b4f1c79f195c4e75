package net.ralvimex.scorpioplayer2027.tv

import net.ralvimex.scorpioplayer2027.engine.HomeRow

/** Item key for the home rows list. */
internal class TvHomeItemKey(
    private val key: (Int, HomeRow) -> Any,
    private val items: List<HomeRow>,
) : Function1<Int, Any> {
    /**
     * Looks up the row by index, so index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
