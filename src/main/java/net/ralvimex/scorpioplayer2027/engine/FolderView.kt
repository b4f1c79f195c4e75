package net.ralvimex.scorpioplayer2027.engine

/** Result of applying the folder policy: the action and the visible set. */
data class FolderView(
    val action: Int,
    val actionName: String,
    val visibleFiles: Int,
    val hiddenFiles: Int,
    val items: List<FolderItem>
)
