/*
 * Robolectric tests of the player screen on phone and TV. Playback starts either from a browse tap
 * or from play_url extras. The tests cover pause, skip, seeking by tapping the bar, end of file,
 * open errors, TV remote keys, and the native wrapper calls behind the subtitle overlay. Generated
 * WAV tones give exact durations, and the engine is reached through the open PlayerHandle in
 * AgentHub.
 */
package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.file.Files
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.SppeEngine
import net.ralvimex.scorpioplayer2027.engine.SubtitleOverlayView
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import net.ralvimex.scorpioplayer2027.ui.Ink
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    /**
     * Writes a tone of the given length into a new temp directory, so each call gets its own file.
     */
    private fun wav(seconds: Int) = File(Files.createTempDirectory("media").toFile(), "tone.wav").also { Media.wav(it, seconds) }

    private fun play(url: String, cls: Class<out android.app.Activity> = MainActivity::class.java) =
        start(cls) { putExtra("play_url", url); putExtra("play_nonce", System.nanoTime()) }

    /**
     * The engine of the open player; this throws when no player is open.
     */
    private val engine get() = AgentHub.player!!.engine

    @Test
    fun browsedFilePlaysAndBackRecordsProgressForHome() {
        useMediaServer()
        val d = start(MainActivity::class.java)
        d.tapText("Browse"); d.tapText("clip.wav")
        // The clip lasts 12 s, shown as 0:12.
        d.waitFor("standin-clock"); d.waitFor("0:12")
        assertEquals("clip.wav", AgentHub.player!!.title)
        d.pump(1500)
        assertTrue(engine.clockSeconds() > 0)
        d.tapText("Back")
        // Leaving the player saves a watch record with the 12 s duration.
        assertTrue(ShellState.watchJson(d.activity).contains("duration_s\":12"))
        d.tapText("Home"); d.waitFor("Continue watching"); d.waitFor("clip.wav")
        // Takes the first bar with progress above zero, then checks that some pixel of its watched
        // part has the accent colour. The watched part runs from the bar's left edge to width
        // times progress, offset by where the host view sits in the window.
        val bar = d.nodes().first { (it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo)?.current ?: 0f) > 0f }
        val (b, done) = bar.boundsInRoot to bar.config[SemanticsProperties.ProgressBarRangeInfo].current
        val loc = IntArray(2).also { d.host().getLocationInWindow(it) }; val frame = d.frame()!!
        assertTrue("the watched part shows in the accent colour", (b.top.toInt() until b.bottom.toInt()).any { y ->
            (b.left.toInt()..(b.left + b.width * done).toInt()).any { x -> frame.getPixel(loc[0] + x, loc[1] + y) == Ink.accent.toArgb() } })
    }

    @Test
    fun pausesSkipsAndEndsAtTheDuration() {
        val f = wav(15)
        val d = play(f.path)
        d.waitFor(f.path); d.waitFor("0:15")
        val e = engine
        d.pump(300)
        d.tapText("Pause")
        val t = e.clockSeconds()
        d.pump(500)
        // While paused, the clock must not move at all over 500 ms.
        assertEquals(t, e.clockSeconds(), 0.0)
        d.tapText("Forward 10s")
        // Forward 10s lands exactly 10 s past the paused time.
        assertEquals(t + 10, e.lastSeekLandedSeconds(), 0.01)
        d.waitFor("0:%02d".format((t + 10).toInt()))
        val bar = d.nodes().first { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null }.boundsInRoot
        d.tap(bar.center.x, bar.center.y)
        // The middle of the bar is half of 15 s, so the seek lands on 7.5 s.
        assertEquals(7.5, e.lastSeekLandedSeconds(), 0.0)
        d.waitFor("0:07")
        // past the end: lands on the duration, and playing from there ends at once
        d.tapText("Forward 10s")
        // 7.5 + 10 passes 15, so the seek is clamped to the duration.
        assertEquals(15.0, e.lastSeekLandedSeconds(), 0.0)
        d.tapText("Play"); d.pump(500)
        assertTrue(e.isEof())
        // At end of file the Pause button is gone.
        assertNull(d.node("Pause"))
    }

    @Test
    fun missingFileShowsTheOpenError() {
        // The error text carries the engine's return code and its message.
        play("/nonexistent/gone.wav").waitFor("open returned -2: no such file")
    }

    @Test
    fun tvRemoteKeysDriveThePlayer() {
        useMediaServer()
        val d = play(wav(30).path, TvActivity::class.java)
        d.waitFor("Pause")
        d.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        d.waitFor("Play")
        val t = engine.clockSeconds()
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(t + 10, engine.lastSeekLandedSeconds(), 0.01)
        d.key(KeyEvent.KEYCODE_BACK)
        d.waitFor("Settings")
        // On TV, Back closes the player and clears AgentHub.player.
        assertNull(AgentHub.player)
    }

    @Test
    fun wrapperCallsAnswerFromTheBackend() {
        val f = wav(2)
        assertTrue(SppeEngine.version()!!.isNotEmpty())
        val probe = JSONObject(SppeEngine.ndkDecodeProbe(f.path, null)!!)
        assertTrue(probe.getBoolean("ok"))
        // The probe reports duration in engine ticks, so a 2 s file gives 2 × TICKS_PER_SECOND.
        assertEquals(2 * SppeEngine.TICKS_PER_SECOND, probe.getLong("duration_ticks"))
        val d = play(f.path)
        d.waitFor("standin-clock")
        val view = findView(d.decor) { it is SubtitleOverlayView } as SubtitleOverlayView
        // A 64 by 16 test overlay pushed into the engine is drawn exactly once within 200 ms.
        assertEquals(0, view.engine!!.pushTestOverlay(64, 16))
        d.pump(200)
        assertEquals(1, view.drawnOverlays)
        // a view attached before it has an engine pulls once one is set
        val late = SubtitleOverlayView(d.activity).also { (d.decor as android.view.ViewGroup).addView(it) }
        d.pump(100); late.engine = view.engine; d.pump(200)
        // A count of 1 shows the late view drew after its engine was set.
        assertEquals(1, late.drawnOverlays)
    }
}
