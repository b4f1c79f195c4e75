package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SettingsRemote
import androidx.compose.ui.graphics.vector.ImageVector

/** The shell's tabs, in bar order. */
enum class Dest(val label: String, val icon: ImageVector) {
    Home("Home", Icons.Filled.Home),
    Browse("Browse", Icons.Filled.Folder),
    Remote("Remote", Icons.Filled.SettingsRemote),
    Settings("Settings", Icons.Filled.Settings),
    Diagnostics("Engine", Icons.Filled.Memory),
}

/** The tab named by an agent screen name or tab label ("engine" and "diagnostics" alike); null for none. */
fun String.toDest(): Dest? = Dest.values().firstOrNull { equals(it.name, true) || equals(it.label, true) }
