package net.ralvimex.scorpioplayer2027.engine

data class FocusNode(
    val index: Int,
    val type: String,
    val display: String,
    val text: String,
    val path: String,
    val childPage: String,
    val row: Int,
    val col: Int
)
