// Stand-in for the Android device: Robolectric hosts the app, and this file does what the device
// itself would do. It starts an activity from the manifest with intent extras, keeps the main
// looper and the drawing going, creates the surface of every SurfaceView that appears, and takes
// commands from standard input: tap X Y, key KEYCODE, shot FILE.png, pref KEY VALUE, wait MS, quit.
package net.ralvimex.scorpioplayer2027.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.test.runner.lifecycle.ApplicationLifecycleCallback
import androidx.test.runner.lifecycle.ApplicationLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.ApplicationStage
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The device around one running activity. */
class Device(private val controller: ActivityController<out Activity>) {
    val activity: Activity get() = controller.get()
    private val surfaces = HashSet<SurfaceView>()
    val decor: View get() = activity.window.decorView

    /** One 16 ms frame: run the main looper, give new SurfaceViews their surface, draw. */
    fun frame(): Bitmap? {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (activity.isFinishing || decor.width <= 0 || decor.height <= 0) return null
        eachView(decor) { v ->
            if (v is SurfaceView && v.isAttachedToWindow && v.width > 0 && surfaces.add(v)) {
                val holder = shadowOf(v).fakeSurfaceHolder
                holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
                holder.callbacks.toList().forEach { it.surfaceChanged(holder, PixelFormat.RGBA_8888, v.width, v.height) }
            }
        }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        return bmp
    }

    /** Frames for [ms] milliseconds of device time, letting background work land in between. */
    fun pump(ms: Long = 300) {
        val end = SystemClock.uptimeMillis() + ms
        while (SystemClock.uptimeMillis() < end) { frame(); Thread.sleep(2) }
    }

    fun tap(x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        frame()
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        pump()
    }

    fun key(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        pump()
    }

    fun shot(file: File) { frame()?.compress(Bitmap.CompressFormat.PNG, 100, file.outputStream()) }

    /** The user leaves the activity. */
    fun close() { if (!activity.isDestroyed) controller.pause().stop().destroy() }

    private fun eachView(v: View, f: (View) -> Unit) {
        f(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) eachView(v.getChildAt(i), f)
    }

    companion object {
        private val beforeStart = ArrayList<Pair<String, String>>()
        // Held here: the monitor keeps its callbacks only weakly.
        private val atStart = ApplicationLifecycleCallback { app, stage ->
            if (stage == ApplicationStage.PRE_ON_CREATE) { beforeStart.forEach { (k, v) -> pref(app, k, v) }; beforeStart.clear() }
        }

        /**
         * A shell preference as the user sets it. Before the app has started (robolectric.properties
         * starts it lazily) it is stored as the app starts, ahead of its onCreate, like a preference
         * kept from an earlier run; afterwards it is stored at once.
         */
        fun pref(key: String, value: String) {
            RuntimeEnvironment.application?.let { pref(it, key, value); return }
            if (beforeStart.isEmpty()) ApplicationLifecycleMonitorRegistry.getInstance().addLifecycleCallback(atStart)
            beforeStart += key to value
        }

        /** Stores [value] in the type that Prefs and AgentControl read [key] with. */
        private fun pref(c: android.content.Context, key: String, value: String) {
            val e = c.getSharedPreferences("shell", Activity.MODE_PRIVATE).edit()
            when {
                key == "remote_port" || key == "agent_port" -> e.putInt(key, value.toInt())
                key.startsWith("agent_") && key != "agent_bind" -> e.putBoolean(key, value.toBoolean())
                else -> e.putString(key, value)
            }
            e.commit()
        }

        /** Starts [cls] as the launcher would, with [extras] given as am-start style pairs. */
        fun start(cls: Class<out Activity>, extras: Intent.() -> Unit = {}): Device {
            val intent = Intent(RuntimeEnvironment.getApplication(), cls).apply(extras)
            return Device(Robolectric.buildActivity(cls, intent).setup()).also { it.pump() }
        }
    }
}

/** Runs one activity on the device until `quit` or end of input. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val args = System.getProperty("launcher.args", "").split(' ').filter { it.isNotEmpty() }
        val name = args.firstOrNull() ?: "MainActivity"
        val extras = args.drop(1).chunked(3)
        // Preferences given at the start are there when the app starts, as a user's would be.
        extras.filter { it[0] == "--pref" }.forEach { (_, k, v) -> Device.pref(k, v) }
        // A TV is a landscape television screen unless told otherwise.
        (System.getProperty("qualifiers") ?: if (name.contains("Tv")) "w960dp-h540dp-land-television" else null)
            ?.let { RuntimeEnvironment.setQualifiers(it) }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(if (name.startsWith("net.")) name else "net.ralvimex.scorpioplayer2027.$name") as Class<out Activity>
        val device = Device.start(cls) {
            extras.filter { it[0] != "--pref" }.forEach { (type, k, v) ->
                when (type) {
                    "--ez" -> putExtra(k, v.toBoolean()); "--ei" -> putExtra(k, v.toInt())
                    "--el" -> putExtra(k, v.toLong()); else -> putExtra(k, v)
                }
            }
        }
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { System.`in`.bufferedReader().forEachLine { lines.put(it) }; lines.put("quit") }
        while (!device.activity.isFinishing) {
            val line = lines.poll()
            if (line == null) { device.frame(); Thread.sleep(16); continue }
            val cmd = line.trim().split(Regex("\\s+"))
            when (cmd[0]) {
                "tap" -> device.tap(cmd[1].toFloat(), cmd[2].toFloat())
                "key" -> device.key(cmd[1].toInt())
                "shot" -> device.shot(File(cmd[1]))
                "pref" -> Device.pref(cmd[1], cmd.drop(2).joinToString(" "))
                "wait" -> device.pump(cmd[1].toLong())
                "quit" -> break
            }
            println("ok ${cmd[0]}")
        }
        device.close()
    }

    companion object {
        /** java … Launcher [MainActivity|tv.TvActivity] [--es|--ez|--ei|--el KEY VALUE]… */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("launcher.args", args.joinToString(" "))
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
