package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.FolderPolicy
import net.ralvimex.scorpioplayer2027.engine.Home
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.json.JSONArray
import org.json.JSONObject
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
        useMediaServer()
        val d = start(MainActivity::class.java)
        d.tapText("Browse"); d.waitFor("title list · 2 playable, 2 filtered, 1 folders")
        val rows = d.texts().filter { it in setOf("Sub", "clip.wav", "song.wav", "notes.txt", ".hidden.wav") }
        assertEquals(listOf("Sub", "clip.wav", "song.wav"), rows)
        d.tapText("Sub"); d.waitFor("/Shared/Sub"); d.waitFor("inner.wav")
        d.tapText("Up"); d.waitFor("song.wav")
        assertEquals("Shared", ShellState.lastFolder(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun homeIsBuiltFromTheLastListing() {
        useMediaServer()
        val d = start(MainActivity::class.java)
        d.tapText("Browse"); d.waitFor("song.wav")
        d.tapText("Home"); d.waitFor("Recently added"); d.waitFor("Folders")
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
        prefs("server_url" to "http://127.0.0.1:9")
        val d2 = start(MainActivity::class.java)
        d2.tapText("Engine"); d2.tapText("TEST CONNECTION"); d2.waitFor("list failed: engine rc=-2")
    }

    @Test
    fun tvHomeRowsMoveWithKeysAndOkPlays() {
        useMediaServer()
        val d = start(TvActivity::class.java)
        d.waitFor("titles · ↑↓ rows"); d.waitFor("song.wav")
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT); d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("player", AgentHub.screen)
        assertEquals("the second cell of the first row", "song.wav", AgentHub.player!!.title)
    }

    @Test
    fun folderPolicySortsCountsAndNamesTheFolderAction() {
        fun entry(name: String, size: Long, folder: Boolean = false) =
            JSONObject().put("name", name).put("size", size).put("mtime_ms", size).put("folder", folder)
        val listing = JSONArray().put(entry("b.mkv", 1)).put(entry("a.mp3", 3)).put(entry(".c.wav", 2))
            .put(entry("d.txt", 5)).put(entry("e", 0, true)).toString()
        val byName = FolderPolicy.apply(listing, 0, 0)!!
        assertEquals(listOf("a.mp3", "b.mkv"), byName.items.map { it.name })
        assertEquals(listOf("audio", "video"), byName.items.map { it.kindName })
        assertEquals(2 to 2, byName.visibleFiles to byName.hiddenFiles)
        assertEquals(listOf("b.mkv", "a.mp3"), FolderPolicy.apply(listing, 1, 0)!!.items.map { it.name })
        assertEquals(listOf("a.mp3", "b.mkv"), FolderPolicy.apply(listing, 2, 1)!!.items.map { it.name })
        val actions = listOf("[]", JSONArray().put(entry("x.mp4", 1)).toString(), listing)
            .map { FolderPolicy.apply(it)!!.actionName }
        assertEquals(3, actions.toSet().size)
        assertNull(FolderPolicy.apply("not json"))
    }

    @Test
    fun homeRowsKeepPartWatchedTitlesAndCapRecentlyAdded() {
        val items = JSONArray((0 until 25).map { JSONObject().put("id", "i$it").put("title", "t$it.mp4").put("added_ms", it) })
        val watch = JSONArray().put(JSONObject().put("item_id", "i3").put("position_s", 30).put("duration_s", 100))
            .put(JSONObject().put("item_id", "i4").put("position_s", 99).put("duration_s", 100))
        val rows = Home.load(JSONObject().put("items", items).put("watch", watch)
            .put("library", JSONArray().put(JSONObject().put("id", "f").put("title", "Films"))).toString())
        assertEquals(listOf("continue", "recent", "folders"), rows.map { it.key })
        assertEquals(listOf("i3"), rows[0].cells.map { it.itemId })
        assertEquals(0.3, rows[0].cells[0].progressFraction, 1e-9)
        assertTrue(rows[1].truncated)
        assertEquals("t24.mp4", rows[1].cells.first().title)
        assertTrue(!rows[2].cells[0].playable)
    }
}
