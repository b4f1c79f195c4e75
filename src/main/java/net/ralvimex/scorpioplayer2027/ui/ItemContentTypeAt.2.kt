package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

/**
 * Index form of the per-item content type. Items with equal types can reuse each other's
 * compositions.
 */
private class ItemContentTypeAt(
    private val contentType: (RemoteCommand) -> Any?,
    private val items: List<RemoteCommand>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
