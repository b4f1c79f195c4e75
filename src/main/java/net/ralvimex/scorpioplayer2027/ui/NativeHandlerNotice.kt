package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.runtime.MutableState
import net.ralvimex.scorpioplayer2027.engine.Widget

// Shows a toast explaining that the native handler is not run by this shell.
internal class NativeHandlerNotice(
    private val widget: Widget,
    private val toastState: MutableState<String>
) : Function1<String, Unit> {
	override operator fun invoke(h: String) {
        // Only a toast: the handler name h is shown, never run here.
        toastState.value = "“${widget.display}” invokes native handler ${h} — owned by acme-player-native-handler-registry, not this shell"
    }
}
