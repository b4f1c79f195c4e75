/*
 * Shares a volatile readiness flag and reason text across threads.
 */
package net.ralvimex.scorpioplayer2027.engine

object Engines {
    @Volatile var ready: Boolean = false
    @Volatile var reason: String = ""
}
