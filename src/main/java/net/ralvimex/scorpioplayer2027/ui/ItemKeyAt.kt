package net.ralvimex.scorpioplayer2027.ui

import kotlin.jvm.internal.Lambda

class ItemKeyAt(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
  /**
   * Maps a position to its item's key; index must be in range.
   */
  override fun invoke(index: Int): Any? = key(items[index])
}
