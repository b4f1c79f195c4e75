package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.RemoteCommand

/**
 * Maps an index to the key of that item. The grid calls it only with indices inside items.
 */
private class ItemKeyAt(
    private val key: (RemoteCommand) -> Any,
    private val items: List<RemoteCommand>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
