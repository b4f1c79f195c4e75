package net.ralvimex.scorpioplayer2027.ui

import kotlin.jvm.internal.Lambda

/**
 * Key function that ignores its item and always returns null.
 */
object DefaultItemKey : Lambda<Any?>(1), (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
