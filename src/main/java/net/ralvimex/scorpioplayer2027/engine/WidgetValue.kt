/*
 * Holds one value entry of a Widget, kept in Widget.values.
 */
package net.ralvimex.scorpioplayer2027.engine

/**
 * As a data class, equality and hashCode compare all five fields.
 */
data class WidgetValue(
    val key: String,
    val type: String,
    val display: String,
    val default: String,
    val enabled: Boolean,
)
