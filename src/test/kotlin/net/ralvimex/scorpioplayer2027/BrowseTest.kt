/*
 * Robolectric tests of browsing the media server and what depends on it. They check listing order
 * and filters, the saved server key sent with the listing, entering folders and remembering the
 * last one, and the home screen built from the last listing. They also run the connection test
 * against a working server and a stalling one, and move through TV home rows with keys.
 */
package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTest() {
    @Test
    fun browseListsFoldersThenPlayableFilesAndEntersSubfolders() {
        useMediaServer(); prefs("server_key" to "abc")
        val d = start(MainActivity::class.java)
        // The summary counts two playable files, two filtered ones (notes.txt and .hidden.wav,
        // which get no row) and one folder.
        d.tapText("Browse"); d.waitFor("title list · 2 playable, 2 filtered, 1 folders")
        assertTrue("the saved server key goes with the listing", Media.log.any { "GET /Shared/?key=abc " in it })
        val rows = d.texts().filter { it in setOf("Sub", "clip.wav", "song.wav", "notes.txt", ".hidden.wav") }
        // The folder comes first, then files in name order.
        assertEquals(listOf("Sub", "clip.wav", "song.wav"), rows)
        d.tapText("Sub"); d.waitFor("/Shared/Sub"); d.waitFor("inner.wav")
        d.tapText("Up"); d.waitFor("song.wav")
        // Going back up leaves Shared recorded as the last folder.
        assertEquals("Shared", ShellState.lastFolder(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun homeIsBuiltFromTheLastListing() {
        useMediaServer()
        val d = start(MainActivity::class.java)
        d.tapText("Browse"); d.waitFor("song.wav")
        d.tapText("Home"); d.waitFor("Recently added"); d.waitFor("Folders")
        // The home screen has a cell for media files only.
        assertNull("non-media files make no home cell", d.node("notes.txt"))
        d.tapText("clip.wav"); d.pump()
        assertEquals("player", AgentHub.screen)
        assertEquals(Media.url + "/Shared/clip.wav", AgentHub.player!!.url)
    }

    @Test
    fun testConnectionReportsTheRealOutcome() {
        RuntimeEnvironment.setQualifiers("w400dp-h1000dp")
        useMediaServer()
        val d = start(MainActivity::class.java)
        d.tapText("Engine"); d.tapText("TEST CONNECTION")
        d.waitFor("list ok: 5 entries")
        d.close()
        // a server that takes its time and then hangs up: the screen answers meanwhile
        val slow = java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        // Accepts each connection, waits 1.5 s and closes it without replying, so the list call
        // fails.
        kotlin.concurrent.thread(isDaemon = true) { runCatching { while (true) slow.accept().also { Thread.sleep(1500) }.close() } }
        prefs("server_url" to "http://127.0.0.1:${slow.localPort}")
        val d2 = start(MainActivity::class.java)
        d2.tapText("Engine"); d2.tapText("TEST CONNECTION")
        // Just after the tap no failure is shown yet, which proves the screen did not block on the
        // call; the failure appears later with engine rc=-2.
        assertNull(d2.node("list failed")); d2.waitFor("list failed: engine rc=-2")
        slow.close()
    }

    @Test
    fun tvHomeRowsMoveWithKeysAndOkPlays() {
        useMediaServer()
        val d = start(TvActivity::class.java)
        d.waitFor("titles · ↑↓ rows"); d.waitFor("song.wav")
        // Right then OK plays the second cell of the first row.
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT); d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("player", AgentHub.screen)
        assertEquals("the second cell of the first row", "song.wav", AgentHub.player!!.title)
    }
}
