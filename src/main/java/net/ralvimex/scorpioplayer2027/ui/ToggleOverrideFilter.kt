package net.ralvimex.scorpioplayer2027.ui

import net.ralvimex.scorpioplayer2027.engine.Widget

// Matches overrides that belong to the given widget.
internal class ToggleOverrideFilter(private val widget: Widget) : Function1<Pair<String, String>, Boolean> {
	/**
	 * Matches on path alone, whatever value is stored.
	 */
	override operator fun invoke(p: Pair<String, String>): Boolean = p.first == widget.path
}
