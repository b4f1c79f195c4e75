package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState

// Descends into a sub-page by appending its key to the current page path.
internal class SubPageOpener(private val pageState: MutableState<String?>) : Function1<String, Unit> {
	override operator fun invoke(key: String) {
        // From the top level the key alone; "audio" then "eq" gives "audio/eq".
        pageState.value = if (pageState.value == null) key else "${pageState.value}/$key"
    }
}
