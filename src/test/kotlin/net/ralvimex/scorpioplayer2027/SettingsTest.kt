/*
 * Robolectric tests of the settings screen rendered from settings.json. They cover root rows and
 * the agent panel, entering pages and going back, toggles and pickers, a handler row's notice, and
 * pages requested through AgentHub.settingsPage. They also move through the TV focus ring with
 * keys and check the Engine tab's report on the template bundle. The phone tests set a very tall
 * screen.
 */
package net.ralvimex.scorpioplayer2027

import android.view.KeyEvent
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.engine.Tpl
import net.ralvimex.scorpioplayer2027.engine.TvFocus
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {
    /**
     * Starts the phone app and opens the Settings tab.
     */
    private fun settings() = start(MainActivity::class.java).also { it.tapText("Settings") }

    @Test
    fun rootListsItsRowsAndTheAgentPanel() {
        RuntimeEnvironment.setQualifiers("w360dp-h2600dp")
        val d = settings()
        d.waitFor("rendered by sptpl_ from settings.json · 8 rows")
        d.waitFor("AI AGENT & REMOTE CONTROL"); d.waitFor("REST server"); d.waitFor("STOPPED")
        d.waitFor("Play next automatically"); d.waitFor("PLAYBACK")
    }

    @Test
    fun pageGroupOpensItsPageAndBackReturns() {
        RuntimeEnvironment.setQualifiers("w360dp-h2600dp")
        val d = settings()
        d.tapText("Subtitles"); d.waitFor("Show subtitles")
        d.tapText("Style"); d.waitFor("Text colour"); d.waitFor("subtitles style")
        // Each Back goes up one page: from Style to Subtitles, then to the root.
        d.tapText("Back"); d.waitFor("Preferred language")
        d.tapText("Back"); d.waitFor("REST server")
        assertNull(d.node("Show subtitles"))
    }

    @Test
    fun toggleAndPickShowTheNewValueAndAHandlerRowItsNotice() {
        RuntimeEnvironment.setQualifiers("w360dp-h2600dp")
        val d = settings()
        d.waitFor("  1.0")
        // Picking 1.5× changes the speed value shown from 1.0 to 1.5.
        d.tapText("1.5×"); d.waitFor("  1.5")
        d.tapText("Play next automatically"); d.waitFor("Play next automatically: False")
        d.tapText("Clear playback history")
        // Tapping a handler row shows only a notice naming the native handler it invokes.
        d.waitFor("invokes native handler native/PlaybackClearPlaybackHistory")
    }

    @Test
    fun anAgentPageRequestOpensItAndAnUnknownPageShowsTheError() {
        RuntimeEnvironment.setQualifiers("w360dp-h2600dp")
        val d = settings()
        AgentHub.settingsPage.value = "audio"; d.waitFor("Passthrough")
        assertNull("the request is cleared once opened", AgentHub.settingsPage.value)
        // An empty page name returns to the root; an unknown name shows an error.
        AgentHub.settingsPage.value = ""; d.waitFor("REST server")
        AgentHub.settingsPage.value = "nope"; d.waitFor("no page 'nope' in settings.json")
    }

    @Test
    fun tvSettingsDownAndOkEnterASubPageAndLeftReturns() {
        useMediaServer()
        val d = start(TvActivity::class.java)
        // Back then Right reaches Settings on TV.
        d.key(KeyEvent.KEYCODE_BACK); d.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        d.waitFor("Play next automatically")
        repeat(4) { d.key(KeyEvent.KEYCODE_DPAD_DOWN) }
        // Four Downs move focus to the Subtitles row.
        assertEquals("Subtitles", TvFocus.nodes()[TvFocus.index()].title)
        d.key(KeyEvent.KEYCODE_DPAD_CENTER)
        d.waitFor("Settings ›"); d.waitFor("Show subtitles")
        // OK on Show subtitles toggles it to False.
        d.key(KeyEvent.KEYCODE_DPAD_CENTER); d.waitFor("False")
        d.key(KeyEvent.KEYCODE_DPAD_LEFT)
        d.waitFor("Play next automatically")
        // Left leaves the sub-page, and depth 0 is the root.
        assertEquals(0, TvFocus.depth())
    }

    @Test
    fun engineTabShowsTheBundleAndAMissingBundleReportsItsError() {
        val d = start(MainActivity::class.java)
        d.tapText("Engine"); d.waitFor("initialised"); d.waitFor("1 templates")
        // Init with a missing bundle returns -1 and leaves Tpl marked unavailable.
        assertEquals(-1, Tpl.init("/nonexistent/bundle.txt"))
        assertTrue(Tpl.lastError.contains("bundle not found"))
        assertTrue(!Tpl.isAvailable)
    }
}
