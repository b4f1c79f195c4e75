package net.ralvimex.scorpioplayer2027.tv

import net.ralvimex.scorpioplayer2027.engine.HomeRow

internal class TvHomeItemContentType(
    private val items: List<HomeRow>,
) : Function1<Int, Any?> {
    /**
     * Returns null for every row, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        // Indexed only so an out-of-range index still throws.
        items[index]
        return null
    }
}
