package net.ralvimex.scorpioplayer2027

import net.ralvimex.scorpioplayer2027.launcher.Device
import net.ralvimex.scorpioplayer2027.tv.TvActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @Test
    fun phoneStartsWithItsTabs() {
        val d = Device.start(MainActivity::class.java)
        assertTrue(ScorpioPlayerApp.loadReport.isNotEmpty())
        for (tab in listOf("Home", "Browse", "Remote", "Settings", "Engine")) d.waitFor(tab)
    }

    @Test
    fun tvStartsWithItsTabRow() {
        val d = Device.start(TvActivity::class.java)
        for (tab in listOf("Home", "Settings", "Remote", "Agent")) d.waitFor(tab)
    }
}
