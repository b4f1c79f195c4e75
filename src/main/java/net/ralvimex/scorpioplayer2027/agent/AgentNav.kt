/*
 * Describes the navigation requests the agent sends to the shell on screen. Each subclass fixes
 * its NavKind and fills only the shared fields that kind uses, leaving the others null.
 */
package net.ralvimex.scorpioplayer2027.agent

enum class NavKind { TAB, BACK, BROWSE, OPEN, KEY }

/** A navigation request from the agent to whichever shell is on screen. */
sealed class AgentNav(
    val kind: NavKind, val label: String? = null, val tab: String? = null,
    val path: String? = null, val url: String? = null, val screen: String? = null,
) {
    class Open(url: String, val title: String, val nonce: Long) : AgentNav(NavKind.OPEN, label = title, url = url)
    class Screen(name: String) : AgentNav(NavKind.TAB, label = name, tab = name, screen = name)
    object Back : AgentNav(NavKind.BACK, screen = "back")
    class Key(val action: String) : AgentNav(NavKind.KEY)
}
