/*
 * Unit tests of the rules beneath the screens, run without starting an activity. They check how
 * agent intent extras are stored and turned into the server config, how watch records are kept and
 * trimmed, and that an unknown remote command is refused before anything is sent.
 */
package net.ralvimex.scorpioplayer2027

import android.content.Intent
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.data.ShellState
import net.ralvimex.scorpioplayer2027.engine.Remote
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the jobs: agent settings, watch records, remote command names. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun agentExtrasPersistOnlyWhatIsGivenAndLanAlwaysNeedsATokenFromTheConfig() {
        assertFalse(AgentControl.applyIntent(ctx, Intent().putExtra("play_url", "x")))
        // Port 70000 is out of range and is stored as 65535.
        assertTrue(AgentControl.applyIntent(ctx, Intent().putExtra("agent_auth", false).putExtra("agent_port", 70000)))
        assertEquals(65535 to false, AgentControl.port(ctx) to AgentControl.auth(ctx))
        assertEquals("127.0.0.1", AgentControl.bind(ctx))
        assertEquals(0, JSONObject(AgentControl.configJson(ctx)).getInt("require_auth"))
        AgentControl.applyIntent(ctx, Intent().putExtra("agent_bind", "0.0.0.0"))
        assertEquals(1, JSONObject(AgentControl.configJson(ctx)).getInt("require_auth"))
        assertFalse("an absent extra leaves its knob", AgentControl.auth(ctx))
    }

    @Test
    fun watchRecordsReplaceInPlaceKeepTheLastFiftyAndSkipUnknownLengths() {
        // A duration of 0 counts as unknown, so no record is kept.
        ShellState.recordProgress(ctx, "a", 5.0, 0.0)
        assertEquals("[]", ShellState.watchJson(ctx))
        // Of 52 records only the last 50 stay (i2 to i51). Updating i10 replaces it in place, so
        // it stays at index 8 with position 7.
        for (i in 0 until 52) ShellState.recordProgress(ctx, "i$i", 1.0, 10.0)
        ShellState.recordProgress(ctx, "i10", 7.0, 10.0)
        val w = JSONArray(ShellState.watchJson(ctx))
        assertEquals(50, w.length())
        assertEquals("i2", w.getJSONObject(0).getString("item_id"))
        assertEquals(7.0, w.getJSONObject(8).getDouble("position_s"), 0.0)
    }

    @Test
    fun anUnknownRemoteCommandIsNotSent() {
        assertEquals(-5, Remote.send("Teleport", "127.0.0.1", 3399))
        assertEquals("unknown command Teleport", Remote.lastError)
    }
}
