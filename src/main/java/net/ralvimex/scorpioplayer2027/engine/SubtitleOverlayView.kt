package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import java.nio.ByteBuffer

/**
 * Draws the engine's decoded subtitle/OSD bitmap ([SppeEngine.drawOverlay])
 * over the aspect-fitted video.
 *
 * Polls on the UI thread; re-blits only when [SppeEngine.overlayGeneration]
 * changes so the steady state is just a cheap native-counter read.
 */
class SubtitleOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** Poll period, ms. */
    var pollMs: Long = 40

    var engine: SppeEngine? = null
        set(value) {
            field = value
            // Reset so the next tick pulls from the new engine even if its counter equals the old
            // one.
            lastGeneration = -1
            // Restarts polling that ran out while there was no engine.
            if (isAttachedToWindow) { removeCallbacks(tick); postDelayed(tick, pollMs) }
            invalidate()
        }
    private var bitmap: Bitmap? = null
    private var lastGeneration = -1
    private val geo = IntArray(5)        // w, h, x, y, status
    private var bytes: ByteArray? = null // reused RGBA8888 destination
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val dst = Rect()

    /** Number of overlay bitmaps pulled from the engine. */
    var drawnOverlays = 0
        private set

    /** The destination rect used on the last draw. */
    val lastRect: Rect get() = Rect(dst)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Polling runs only while attached, and detaching removes the pending tick.
        postDelayed(tick, pollMs)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(tick)
        super.onDetachedFromWindow()
    }

    private val tick = object : Runnable {
        override fun run() {
            // With no engine the loop ends here without rescheduling; setting an engine or a
            // reattach restarts it.
            val e = engine ?: return
            val gen = e.overlayGeneration()
            if (gen != lastGeneration) {
                lastGeneration = gen
                pull(e)
                invalidate()
            }
            postDelayed(this, pollMs)
        }
    }

    private fun pull(e: SppeEngine) {
        // Probe the size.
        e.drawOverlay(null, geo)
        val w = geo[0]; val h = geo[1]
        // A nonzero status or empty size drops the bitmap, so onDraw draws nothing.
        if (geo[4] != 0 || h <= 0 || w <= 0) { bitmap = null; return }
        // For example, a 1920x80 overlay needs 1920*80*4 = 614400 bytes. The buffer grows but
        // never shrinks.
        val need = w * h * 4
        val buf = bytes.let { b ->
            if (b == null || b.size < need) ByteArray(need).also { bytes = it } else b
        }
        if (e.drawOverlay(buf, geo) < 0) { bitmap = null; return }
        // The bitmap is reused only when both dimensions match.
        val bmp = bitmap.let { b ->
            if (b == null || b.width != w || b.height != h)
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bitmap = it }
            else b
        }
        // ARGB_8888 stores bytes as R,G,B,A in memory, matching the RGBA8888 buffer byte for byte.
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(buf, 0, need))
        drawnOverlays++
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = bitmap ?: return
        val e = engine ?: return
        val vw = e.videoWidth
        val vh = e.videoHeight
        if (vw <= 0 || vh <= 0) return

        // Aspect-fit the video into this view, centred.
        val scale = minOf(width.toFloat() / vw, height.toFloat() / vh)
        val fitW = (vw * scale).toInt()
        val fitH = (vh * scale).toInt()
        val fitX = (width - fitW) / 2
        val fitY = (height - fitH) / 2

        // Map the overlay's video-space offset and size through the same scale.
        val dstW = (bmp.width * scale).toInt()
        val dstH = (bmp.height * scale).toInt()
        // geo[2] and geo[3] are the video-space offsets from the last pull.
        val x = fitX + (geo[2] * scale).toInt()
        val y = fitY + (geo[3] * scale).toInt()
        dst.set(x, y, x + dstW, y + dstH)
        canvas.drawBitmap(bmp, null, dst, paint)
    }
}
