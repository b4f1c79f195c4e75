package net.ralvimex.scorpioplayer2027.tv

import net.ralvimex.scorpioplayer2027.engine.HomeRow

internal class TvHomeItemContentType(
    private val items: List<HomeRow>,
) : Function1<Int, Any?> {
    /**
     * Returns null for every row, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        val row = items[index]
        return null
    }
}
