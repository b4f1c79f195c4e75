/*
 * Adapts a per-item key function into a lookup by index over a fixed list.
 */
package net.ralvimex.scorpioplayer2027.ui

class ItemKeyAt<T>(
  private val key: (T) -> Any,
  private val items: List<T>
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
