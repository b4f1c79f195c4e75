package net.ralvimex.scorpioplayer2027.ui

import kotlin.jvm.internal.Lambda

class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : Lambda<Any?>(1), (Int) -> Any? {
  /**
   * Same as ItemKeyAt, but yields the item's content type.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
