/*
 * Starts the phone UI. It registers itself in AgentHub as the activity in front and applies any
 * agent settings carried by the launching intent. It then composes the tab shell under a dark
 * Material theme, passing play_url and play_nonce so the shell can open the player at once.
 */
package net.ralvimex.scorpioplayer2027

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.ui.Shell

/** Phone launcher activity: the tab shell, or the player at once for `play_url` / `play_nonce`. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AgentHub.activity = this
        // applyIntent returns true only when the intent carries agent settings (an intent with
        // only play_url gives false), so the server settings are applied only then.
        if (AgentControl.applyIntent(this, intent)) AgentControl.apply(this)
        // A missing play_url becomes an empty string and a missing nonce becomes 0; Shell receives
        // both as they are.
        val url = intent.getStringExtra("play_url") ?: ""
        val nonce = intent.getLongExtra("play_nonce", 0L)
        setContent { MaterialTheme(colorScheme = darkColorScheme()) { Shell(startUrl = url, startNonce = nonce) } }
    }
}
