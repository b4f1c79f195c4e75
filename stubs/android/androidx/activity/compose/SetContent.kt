// Stand-in for androidx.activity.compose.setContent (Android-only): a plain android View hosts a
// Compose desktop ImageComposeScene. Its coroutines run on the main looper, it is drawn into the
// view as a Bitmap, and touches are forwarded to the scene.
package androidx.activity.compose

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Density
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Delay
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.InternalCoroutinesApi
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/** The layout that AndroidView puts its views into. */
val LocalViewHost = staticCompositionLocalOf<FrameLayout> { error("no view host") }

/**
 * Unlike androidx's setContent, which takes an optional parent CompositionContext and reuses a
 * ComposeView already set as content, this stub has no parent parameter and on every call builds a
 * new FrameLayout holding a ComposeHostView, replacing the whole content view.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val root = FrameLayout(this)
    root.addView(ComposeHostView(this, root, content))
    setContentView(root)
}

/** Runs coroutines on the main looper; delay() goes through postDelayed. */
@OptIn(InternalCoroutinesApi::class, ExperimentalCoroutinesApi::class)
object MainLooperDispatcher : CoroutineDispatcher(), Delay {
    private val handler = Handler(Looper.getMainLooper())
    override fun isDispatchNeeded(context: CoroutineContext) = Looper.myLooper() != Looper.getMainLooper()
    override fun dispatch(context: CoroutineContext, block: Runnable) { handler.post(block) }
    override fun scheduleResumeAfterDelay(timeMillis: Long, continuation: CancellableContinuation<Unit>) {
        val r = Runnable { with(continuation) { resumeUndispatched(Unit) } }
        handler.postDelayed(r, timeMillis)
        continuation.invokeOnCancellation { handler.removeCallbacks(r) }
    }
}

class ComposeHostView(context: Context, private val host: FrameLayout,
                      private val content: @Composable () -> Unit) : View(context) {
    var scene: ImageComposeScene? = null
        private set
    private var bitmap: Bitmap? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        scene?.close()
        if (w <= 0 || h <= 0) return
        scene = ImageComposeScene(w, h, Density(resources.displayMetrics.density), MainLooperDispatcher) {
            CompositionLocalProvider(LocalContext provides context, LocalViewHost provides host) { content() }
        }
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        scene?.close(); scene = null
    }

    override fun onDraw(canvas: Canvas) {
        val s = scene ?: return
        val bmp = bitmap ?: return
        val sk = org.jetbrains.skia.Bitmap.makeFromImage(s.render(SystemClock.uptimeMillis() * 1_000_000L))
        val bytes = sk.readPixels(ImageInfo(sk.width, sk.height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL), sk.width * 4, 0, 0) ?: return
        val ints = IntArray(sk.width * sk.height)
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints)
        bmp.setPixels(ints, 0, sk.width, 0, 0, sk.width, sk.height)
        canvas.drawBitmap(bmp, 0f, 0f, null)
        if (s.hasInvalidations()) postInvalidateOnAnimation()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val s = scene ?: return false
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> PointerEventType.Press
            MotionEvent.ACTION_UP -> PointerEventType.Release
            MotionEvent.ACTION_MOVE -> PointerEventType.Move
            else -> return false
        }
        s.sendPointerEvent(type, Offset(event.x, event.y), type = PointerType.Touch)
        invalidate()
        return true
    }
}
