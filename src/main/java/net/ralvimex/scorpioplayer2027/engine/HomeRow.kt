/*
 * One home-screen row, with its identifying fields, its cells and a truncation flag.
 */
package net.ralvimex.scorpioplayer2027.engine

data class HomeRow(
    val key: String,
    val title: String,
    val kind: Int,
    val cells: List<HomeCell>,
    val truncated: Boolean,
)
