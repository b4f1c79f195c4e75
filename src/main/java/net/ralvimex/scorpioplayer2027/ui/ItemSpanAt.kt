/*
 * Adapts a span function written per command into the index-based span callback a lazy grid
 * expects, by looking each index up in the command list.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, RemoteCommand) -> GridItemSpan,
    private val items: List<RemoteCommand>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
