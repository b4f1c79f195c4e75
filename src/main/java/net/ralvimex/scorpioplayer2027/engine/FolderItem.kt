/*
 * Holds one folder-policy entry; FolderPolicy stores -1 when the size, mtime or kind id is
 * missing.
 */
package net.ralvimex.scorpioplayer2027.engine

data class FolderItem(
    val name: String,
    val kind: Int,
    val kindName: String,
    val size: Long,
    val mtimeMs: Long,
    val id: String
)
