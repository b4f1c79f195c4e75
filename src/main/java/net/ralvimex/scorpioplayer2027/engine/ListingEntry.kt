/*
 * Immutable value for one listing entry, which may be a directory.
 */
package net.ralvimex.scorpioplayer2027.engine

data class ListingEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val size: Long,
    val mtimeMs: Long,
    val url: String,
    val id: String,
)
