package net.ralvimex.scorpioplayer2027.tv

import net.ralvimex.scorpioplayer2027.engine.HomeRow

/** Item key for the home rows list. */
internal class TvHomeItemKey(
    private val key: (Int, HomeRow) -> Any,
    private val items: List<HomeRow>,
) : Function1<Int, Any> {
    /**
     * Looks up the row by index, so p1 must be within items.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
