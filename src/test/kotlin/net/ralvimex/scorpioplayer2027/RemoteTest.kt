/*
 * Robolectric tests of phone-to-TV remote control over UDP port 3399 on loopback. The TV shows a
 * secret on its Remote tab, and the phone registers with it using prefs. Commands the phone then
 * sends are counted and applied on the TV. Each test starts with no keys and a tall screen.
 */
package net.ralvimex.scorpioplayer2027

import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.agent.AgentNav
import net.ralvimex.scorpioplayer2027.engine.Remote
import net.ralvimex.scorpioplayer2027.launcher.Device
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteTest : AppTest() {
    @Before
    fun unpaired() { Remote.resetKeys(); RuntimeEnvironment.setQualifiers("w360dp-h1200dp") }

    /** The TV on its Remote tab, and the secret it shows. */
    private fun tvReceiver(): Pair<Device, String> {
        useMediaServer()
        val tv = start(TvActivity::class.java)
        AgentHub.navigate(AgentNav.Screen("remote")); tv.waitFor("listening on UDP 3399")
        // The secret is the on-screen text of 44 characters ending in '=', which is base64 for 32
        // bytes.
        return tv to tv.texts().first { it.length == 44 && it.endsWith("=") }
    }

    private fun phonePairedWith(secret: String): Device {
        prefs("remote_host" to "127.0.0.1", "remote_port" to 3399, "remote_secret" to secret)
        return start(MainActivity::class.java).also { it.tapText("Remote"); it.tapText("Pair with this secret") }
    }

    @Test
    fun aPairedPhonesCommandIsReceivedCountedAndApplied() {
        val (tv, secret) = tvReceiver()
        val phone = phonePairedWith(secret)
        // Registration on the phone reports sender_id 2.
        phone.waitFor("key registered (sender_id 2)")
        phone.tapText("Play"); phone.waitFor("Play → 127.0.0.1:3399 (1 datagram(s))")
        tv.waitFor("Play from 127.0.0.1 · 1 commands")
        // Back reaches the TV tab row and Right moves to the agent tab; the screen name checked
        // afterwards shows both were applied.
        phone.tapText("show all"); phone.tapText("Back"); phone.tapText("Right")
        tv.pump(1500)
        assertEquals("Back reached the tab row, Right moved it", "tv:agent", AgentHub.screen)
    }

    @Test
    fun aSendWithAnotherSecretIsRefused() {
        val (tv, _) = tvReceiver()
        // A secret of the right shape that is not the TV's: the datagram goes out, but the TV
        // counts no commands.
        val phone = phonePairedWith("A".repeat(43) + "=")
        phone.tapText("Play"); phone.waitFor("(1 datagram(s))")
        tv.pump(1500); tv.waitFor("· 0 commands")
    }

    @Test
    fun badSecretsAreRefusedAtRegistrationAndASendBeforePairingFails() {
        // A send before any key is registered returns -1.
        assertEquals(-1, Remote.send("Play", "127.0.0.1", 3399))
        assertTrue(Remote.lastError.contains("no key"))
        assertTrue(Remote.registerAsPhone("AAAA") < 0)
        assertTrue(Remote.lastError.contains("too short"))
        val phone = phonePairedWith("not*base64")
        phone.waitFor("register failed: rc=-2 secret is not valid base64")
        phone.tapText("make this a player…"); phone.waitFor("Show this on this device")
    }
}
