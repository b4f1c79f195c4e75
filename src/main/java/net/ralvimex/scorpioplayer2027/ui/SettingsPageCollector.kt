package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector
import net.ralvimex.scorpioplayer2027.agent.AgentHub

// Opens the settings page requested through the agent hub, then clears the request.
internal class SettingsPageCollector(
    private val pageState: MutableState<String?>
) : FlowCollector<String?> {
    /**
     * An empty request stands for the top-level page, stored as null.
     */
    override suspend fun emit(value: String?) {
        value?.let {
            pageState.value = it.ifEmpty { null }
            // Clearing emits null, which the let above skips.
            AgentHub.settingsPage.value = null
        }
    }
}
