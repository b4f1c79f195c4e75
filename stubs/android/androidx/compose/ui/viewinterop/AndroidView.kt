// Stand-in for Jetpack Compose's Android-only AndroidView: the factory's view joins the
// activity's view tree (beneath the Compose host view), placed where the composable is laid out.
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.activity.compose.LocalViewHost
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext

/**
 * Unlike Compose's AndroidView, no update lambda is taken, and the view lies under the Compose
 * host at index 0, placed by margins.
 */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val host = LocalViewHost.current
    val view = remember { factory(ctx) }
    DisposableEffect(view) {
        host.addView(view, 0, FrameLayout.LayoutParams(0, 0))
        onDispose { host.removeView(view) }
    }
    Box(modifier.onGloballyPositioned { c ->
        val r = c.boundsInRoot()
        val lp = FrameLayout.LayoutParams(r.width.toInt(), r.height.toInt())
        lp.leftMargin = r.left.toInt(); lp.topMargin = r.top.toInt()
        val old = view.layoutParams as? FrameLayout.LayoutParams
        if (old == null || old.width != lp.width || old.height != lp.height ||
            old.leftMargin != lp.leftMargin || old.topMargin != lp.topMargin) view.layoutParams = lp
    })
}
