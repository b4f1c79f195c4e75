/*
 * A shared item-key function that returns null for every item.
 */
package net.ralvimex.scorpioplayer2027.ui

object DefaultItemKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
