/*
 * Lists four navigation tabs, each carrying a display label matching its name.
 */
package net.ralvimex.scorpioplayer2027.tv

// === Main navigation tabs ===
internal enum class TvTab(val label: String) {
    Home("Home"), Settings("Settings"), Remote("Remote"), Agent("Agent"),
}
