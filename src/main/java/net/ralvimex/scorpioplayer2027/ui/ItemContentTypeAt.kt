/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package net.ralvimex.scorpioplayer2027.ui

class ItemContentTypeAt<T>(
  private val contentType: (T) -> Any?,
  private val items: List<T>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
