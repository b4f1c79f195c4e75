package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.ralvimex.scorpioplayer2027.engine.Tpl
import net.ralvimex.scorpioplayer2027.engine.Widget

// Renders the settings template for the current page and records any render error.
internal class SettingsLoader(
    private val pageState: MutableState<String?>,
    private val nodesState: MutableState<List<Widget>?>,
    private val errorState: MutableState<String?>
) {
	operator fun invoke(scope: CoroutineScope) {
        // A null page is the top level; SubPageOpener builds deeper paths.
        nodesState.value = Tpl.render("settings.json", pageState.value)
        // Read straight after render so the error matches this page.
        errorState.value = Tpl.lastError
    }
}
