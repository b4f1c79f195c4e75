package net.ralvimex.scorpioplayer2027.engine

/** A parsed widget metadata record. */
data class Widget(
    val kind: String,
    val key: String,
    val type: String,
    val display: String,
    val text: String,
    val subtitle: String,
    val default: String,
    val path: String,
    val handler: String,
    val hasGroup: Boolean,
    val groupKey: String,
    val section: String,
    val values: List<WidgetValue>,
    val depth: Int,
)
