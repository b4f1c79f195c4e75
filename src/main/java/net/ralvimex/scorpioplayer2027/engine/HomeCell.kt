/*
 * Holds one home-screen item as parsed by Home; a null posterUrl or year means absent.
 */
package net.ralvimex.scorpioplayer2027.engine

data class HomeCell(
    val itemId: String,
    val title: String,
    val posterUrl: String?,
    val playable: Boolean,
    val resumeAction: Int,
    val progressFraction: Double,
    val kind: Int,
    val year: Int?,
)
