package net.ralvimex.scorpioplayer2027.engine

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

/**
 * The certificates of the device's CA store, exported as a PEM bundle in the app's private
 * files directory.
 */
object SppeCaBundle {
    private const val NAME = "sppe-cacerts.pem"

    // null = no usable bundle found yet in this process.
    @Volatile private var cached: String? = null

    /**
     * Path to the exported bundle, or null if no CAs could be read and no earlier bundle exists.
     */
    fun path(context: Context): String? {
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val out = File(context.filesDir, NAME)
            val ok = runCatching {
                val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null, null) }
                val sb = StringBuilder()
                var n = 0
                for (alias in ks.aliases()) {
                    val cert = (ks.getCertificate(alias) as? X509Certificate) ?: continue
                    sb.append("-----BEGIN CERTIFICATE-----\n")
                    // Base64.DEFAULT wraps at 76 characters and ends with a newline, so the END
                    // marker lands on its own line as PEM requires.
                    sb.append(Base64.encodeToString(cert.encoded, Base64.DEFAULT))
                    sb.append("-----END CERTIFICATE-----\n")
                    n++
                }
                if (n == 0) return@runCatching false
                // Write-then-rename so an interrupted write never leaves a half bundle that the
                // `out.isFile` fallback below would then treat as good.
                val tmp = File(context.filesDir, "$NAME.tmp")
                tmp.writeText(sb.toString())
                // The rename result is the lambda's value, so a failed rename counts as a failed
                // export and falls back to the on-disk check.
                tmp.renameTo(out)
            }.getOrDefault(false)
            // If this export failed, fall back to a bundle already on disk from an earlier run.
            val result = if (ok || out.isFile) out.absolutePath else null
            // Storing null does not satisfy the fast-path check, so a call that found nothing
            // retries the export next time.
            cached = result
            return result
        }
    }
}
