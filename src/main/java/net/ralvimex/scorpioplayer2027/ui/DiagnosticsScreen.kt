/*
 * Renders a scrollable diagnostics screen from load-time state held on ScorpioPlayerApp, Engines,
 * Tpl and SpxNative, and lets the user edit and test the server settings. The engine section turns
 * the JSON load report into one card per engine through parseEngines. When that yields nothing, it
 * shows the raw report text instead. The server URL and start folder live in remembered Compose
 * state seeded from Prefs and are written back only when either button is pressed. The connection
 * test writes its outcome into probe, which appears as a banner once it is non-empty.
 */
package net.ralvimex.scorpioplayer2027.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

import net.ralvimex.scorpioplayer2027.ScorpioPlayerApp
import net.ralvimex.scorpioplayer2027.data.Prefs
import net.ralvimex.scorpioplayer2027.engine.Engines
import net.ralvimex.scorpioplayer2027.engine.Fs
import net.ralvimex.scorpioplayer2027.engine.SpxNative
import net.ralvimex.scorpioplayer2027.engine.Tpl

/** Engine report, templates and the connection test. */
@Composable
fun DiagnosticsScreen() {
    val ctx = LocalContext.current
    // These are read from Prefs only when first remembered. Edits stay in local state until SAVE
    // or TEST CONNECTION stores them.
    var server by remember { mutableStateOf(Prefs.serverUrl(ctx)) }
    var folder by remember { mutableStateOf(Prefs.startFolder(ctx)) }
    // An empty string means no test has run yet, so the result banner stays hidden.
    var probe by remember { mutableStateOf("") }
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)) {

        Text("ENGINES", color = Ink.accent, style = MaterialTheme.typography.labelSmall)
        Text(if (Engines.ready) "all shipped engines answered" else "NOT ALL ENGINES ARE UP",
            color = if (Engines.ready) Ink.ok else Ink.danger, style = MaterialTheme.typography.bodyMedium)
        val report = ScorpioPlayerApp.loadReport
        // Keyed on the report string, so parsing reruns only when the report text changes, not on
        // every recomposition.
        val engines = remember(report) { parseEngines(report) }
        // The list is empty when the report is not valid JSON, has no "engines" array, or that
        // array holds no objects. In each case the raw report is shown in monospace instead.
        if (engines.isNotEmpty()) engines.forEach { e ->
            val ok = e.optBoolean("ok", false)
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(Ink.panel).padding(10.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Names carrying the prefix are shortened, for example
                    // "ralvimex-scorpioplayer-fs" shows as "fs". Other names are shown unchanged.
                    Text(e.optString("name").removePrefix("ralvimex-scorpioplayer-"),
                        color = Ink.text, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f))
                    Text(if (ok) "ok ${e.optString("version")}" else "FAILED",
                        color = if (ok) Ink.ok else Ink.danger, style = MaterialTheme.typography.bodySmall)
                }
                // The error text appears only on failed cards. optString yields an empty string
                // when the key is missing.
                if (!ok) Text(e.optString("error"), color = Ink.danger, style = MaterialTheme.typography.bodySmall)
            }
        } else Text(report, color = Ink.textDim, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall)

        Text("TEMPLATES", color = Ink.accent, style = MaterialTheme.typography.labelSmall)
        // Only the last path segment is shown, e.g. "/data/app/bundle.tpl" becomes "bundle.tpl". A
        // path without '/' is shown whole.
        InfoRow("bundle", ScorpioPlayerApp.bundlePath.substringAfterLast('/'))
        InfoRow("templates", "${ScorpioPlayerApp.templates}")
        InfoRow("sptpl_", if (Tpl.isAvailable) "initialised" else "not initialised")
        // The banner is shown only when bundleError is non-empty.
        if (ScorpioPlayerApp.bundleError.isNotEmpty()) Banner(ScorpioPlayerApp.bundleError)

        Text("SERVER", color = Ink.accent, style = MaterialTheme.typography.labelSmall)
        OutlinedTextField(server, { server = it }, label = { Text("Server URL") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        OutlinedTextField(folder, { folder = it }, label = { Text("Start folder") }, singleLine = true,
            modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both fields are stored exactly as typed, with no validation.
            Button(onClick = {
                Prefs.setServerUrl(ctx, server); Prefs.setStartFolder(ctx, folder)
            }, colors = ButtonDefaults.buttonColors(containerColor = Ink.accent,
                contentColor = Ink.background)) { Text("SAVE") }
            // The fields are saved before probing, so the test runs against exactly what was
            // typed. The probe runs on the IO dispatcher; Fs.lastCode and Fs.lastError are read
            // right after Fs.list, and a non-negative code counts as success even if no entries
            // came back.
            Button(onClick = {
                Prefs.setServerUrl(ctx, server); Prefs.setStartFolder(ctx, folder)
                scope.launch { probe = withContext(Dispatchers.IO) {
                    val entries = Fs.list(server, folder, "")
                    val rc = Fs.lastCode
                    if (rc >= 0)
                        "list ok: ${entries.size} entries, engine rc=${rc} (${Fs.lastError.ifEmpty { "no error" }})"
                    else
                        "list failed: engine rc=${rc} ${Fs.lastError}"
                } }
            }, colors = ButtonDefaults.buttonColors(containerColor = Ink.panelHigh,
                contentColor = Ink.text)) { Text("TEST CONNECTION") }
        }
        // Only the failure branch's text starts with "list failed", so that result is shown as an
        // error banner.
        if (probe.isNotEmpty()) Banner(probe, probe.contains("failed"))

        Text("JNI", color = Ink.accent, style = MaterialTheme.typography.labelSmall)
        // These values are read during composition, so they reflect the state at the last
        // recomposition.
        InfoRow("libspx.so", if (SpxNative.isLoaded()) "loaded" else "NOT LOADED")
        InfoRow("template engine", "${Tpl.templateCount()} templates")
    }
}

/**
 * Any exception while parsing, such as malformed JSON, yields an empty list rather than
 * propagating. mapNotNull drops array elements that are not objects, so
 * {"engines":[{"name":"a"},3]} gives one entry.
 */
private fun parseEngines(report: String): List<JSONObject> = try {
    val arr = JSONObject(report).optJSONArray("engines")
    if (arr == null) emptyList() else (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
} catch (_: Throwable) { emptyList() }
