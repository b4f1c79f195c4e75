/*
 * Holds one row's label, secondary text, nullable toggle state and action callback.
 */
package net.ralvimex.scorpioplayer2027.ui

internal data class AgentRow(val label: String, val sub: String, val toggle: Boolean?, val act: () -> Unit)
