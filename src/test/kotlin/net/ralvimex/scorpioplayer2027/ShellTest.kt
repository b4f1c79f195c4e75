/*
 * Robolectric tests of the phone shell (MainActivity) and the TV shell (TvActivity, run under the
 * TV qualifiers that AppTest.start sets). Each test drives the shell by taps, D-pad keys,
 * AgentHub.navigate or play extras, then checks the text shown and the name AgentHub.screen
 * reports. useMediaServer runs before start so the server preferences are stored ahead of the
 * app's onCreate.
 */
package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.AgentNav
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTest() {
    @Test
    fun phoneTabsOpenOnTapInABottomBar() {
        useMediaServer()
        val d = start(MainActivity::class.java)
        assertTrue(ScorpioPlayerApp.loadReport.contains("\"ok\":true"))
        val home = d.waitFor("Home").boundsInRoot; val engine = d.waitFor("Engine").boundsInRoot
        // Centres level within 1 px put the tabs in one row, and a centre below half the window
        // height puts that row at the bottom.
        assertEquals(home.center.y, engine.center.y, 1f)
        assertTrue(home.center.y > d.decor.height / 2)
        // Each triple is the tab label, a text its screen shows and the expected AgentHub.screen;
        // the Engine tab reports diagnostics, and Home comes last to end back at the start.
        for ((tab, shows, screen) in listOf(Triple("Browse", "/Shared", "browse"), Triple("Remote", "REMOTE", "remote"),
                Triple("Settings", "rendered by sptpl_", "settings"), Triple("Engine", "ENGINES", "diagnostics"),
                Triple("Home", "SCORPIO PLAYER", "home"))) {
            d.tapText(tab); d.waitFor(shows)
            assertEquals(screen, AgentHub.screen)
        }
    }

    @Test
    fun wideScreenUsesARail() {
        // Set before start so the activity is built 800 dp wide; equal x centres with Engine below
        // Home mean the tabs stand in a column.
        RuntimeEnvironment.setQualifiers("w800dp-h600dp")
        val d = start(MainActivity::class.java)
        val home = d.waitFor("Home").boundsInRoot; val engine = d.waitFor("Engine").boundsInRoot
        assertEquals(home.center.x, engine.center.x, 1f)
        assertTrue(engine.center.y > home.center.y)
    }

    @Test
    fun agentNavigationMovesThePhoneShell() {
        useMediaServer()
        val d = start(MainActivity::class.java)
        assertTrue(AgentHub.navigate(AgentNav.Screen("remote"))); d.waitFor("REMOTE")
        assertEquals("remote", AgentHub.screen)
        assertTrue(AgentHub.navigate(AgentNav.Screen("engine"))); d.waitFor("ENGINES")
        assertEquals("diagnostics", AgentHub.screen)
        // d.pump gives the player time to come up, as there is no text to wait on; the nonce 9
        // must reach AgentHub.player.
        assertTrue(AgentHub.navigate(AgentNav.Open(Media.url + "/Shared/clip.wav", "clip.wav", 9L))); d.pump()
        assertEquals("player" to 9L, AgentHub.screen to AgentHub.player!!.nonce)
        // Back returns to diagnostics, the screen before the player.
        assertTrue(AgentHub.navigate(AgentNav.Back)); d.waitFor("ENGINES")
        assertEquals("diagnostics", AgentHub.screen)
    }

    @Test
    fun tvKeysMoveTheTabRowAndBackExits() {
        useMediaServer()
        val d = start(TvActivity::class.java)
        assertEquals("tv:home", AgentHub.screen)
        d.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals("content has the keys: the tab stays", "tv:home", AgentHub.screen)
        // After BACK, five rights from home reach tv:agent and one left gives tv:remote.
        d.key(KeyEvent.KEYCODE_BACK)
        repeat(5) { d.key(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals("tv:agent", AgentHub.screen)
        d.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals("tv:remote", AgentHub.screen)
        // With focus moved down, one BACK leaves the activity running; only the second finishes
        // it.
        d.key(KeyEvent.KEYCODE_DPAD_DOWN); d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(!d.activity.isFinishing)
        d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(d.activity.isFinishing)
    }

    @Test
    fun agentNavigationMovesTheTvShell() {
        useMediaServer()
        val d = start(TvActivity::class.java)
        assertTrue(AgentHub.navigate(AgentNav.Screen("settings"))); d.pump()
        assertEquals("tv:settings", AgentHub.screen)
        d.key(KeyEvent.KEYCODE_BACK)
        assertTrue(AgentHub.navigate(AgentNav.Key("nav_right"))); d.pump()
        assertEquals("a key pulse reaches the actions flow", "tv:remote", AgentHub.screen)
        assertTrue(AgentHub.navigate(AgentNav.Open(Media.url + "/Shared/clip.wav", "clip.wav", 42L))); d.pump()
        assertEquals("player", AgentHub.screen)
        assertEquals(42L, AgentHub.player!!.nonce)
    }

    @Test
    fun playExtrasOpenThePlayerWithThatUrl() {
        useMediaServer()
        // The intent extras open the player at once; waitFor holds until the file name shows.
        start(MainActivity::class.java) { putExtra("play_url", Media.url + "/Shared/song.wav"); putExtra("play_nonce", 7L) }
            .waitFor("song.wav")
        assertEquals("player", AgentHub.screen)
        assertEquals(Media.url + "/Shared/song.wav" to 7L, AgentHub.player!!.url to AgentHub.player!!.nonce)
    }
}
