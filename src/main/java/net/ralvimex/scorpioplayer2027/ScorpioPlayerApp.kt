package net.ralvimex.scorpioplayer2027

import android.app.Application
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import net.ralvimex.scorpioplayer2027.agent.AgentControl
import net.ralvimex.scorpioplayer2027.agent.AgentHub
import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.engine.Engines
import net.ralvimex.scorpioplayer2027.engine.Fs
import net.ralvimex.scorpioplayer2027.engine.SpxNative
import net.ralvimex.scorpioplayer2027.engine.Tpl

/**
 * Process-wide startup. Loads the native library, binds the transport and loads
 * the engines, then stages the runtime-template bundle to the app dir and
 * initialises it. Failures are recorded in the companion fields and logged.
 */
class ScorpioPlayerApp : Application() {

    override fun onCreate() {
        super.onCreate()
        AgentHub.install(this)
        // 1. Load the native library; on failure record it and stop here.
        SpxNative.ensureLoaded()?.let { failure ->
            loadReport = "{\"ok\":false,\"fatal\":\"libspx.so: ${esc(failure)}\"}"
            Log.e(TAG, "libspx.so failed: $failure"); return
        }

        // 2. Bind the transport and load the engines.
        val transport = SpxNative.nativeBindTransport()
        loadReport = SpxNative.nativeLoad() ?: "{\"ok\":false,\"fatal\":\"nativeLoad returned null\"}"
        Log.i(TAG, "engines: $loadReport (transport=$transport)")
        Fs.setKey(Prefs.serverKey(this))

        // 3. Stage + load the runtime-template bundle.
        bundlePath = stageBundle()
        val rc = Tpl.init(bundlePath, Prefs.language(this), Prefs.formFactor(this))
        templates = Tpl.templateCount()
        bundleError = if (rc == 0) "" else "sptpl_init rc=$rc ${Tpl.lastError}"
        if (rc != 0) Log.e(TAG, "template bundle: $bundleError")
        else Log.i(TAG, "template bundle: ${File(bundlePath).length()} B, $templates templates")

        Engines.ready = SpxNative.isLoaded() && rc == 0
        AgentHub.log("info", "app",
            "SCORPIO PLAYER 2027 Android 1.2.0 started; engines ready=${Engines.ready}")
        // Optional local agent server: apply the saved settings when it is enabled.
        if (AgentControl.enabled(this)) {
            AgentControl.apply(this)
        }
    }

    /** Copy the bundle asset to a real file path, skipping the copy when the staged
     *  file already has the asset's size. Returns the staged absolute path, or ""
     *  on failure. */
    private fun stageBundle(): String {
        val dst = File(filesDir, "runtimetemplatebundle.txt")
        return try {
            val want = assets.open("runtimetemplatebundle.txt").use { it.available().toLong() }
            if (!dst.exists() || dst.length() != want) {
                assets.open("runtimetemplatebundle.txt").use { input ->
                    FileOutputStream(dst).use { out -> input.copyTo(out, 65536) }
                }
            }
            dst.absolutePath
        } catch (t: Throwable) { bundleError = "asset copy: ${t.message}"; Log.e(TAG, bundleError); "" }
    }

    private fun esc(s: String) = s.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        private const val TAG = "sp2027"
        @Volatile var loadReport: String = ""
        @Volatile var bundlePath: String = ""
        @Volatile var templates: Int = 0
        @Volatile var bundleError: String = ""
    }
}
