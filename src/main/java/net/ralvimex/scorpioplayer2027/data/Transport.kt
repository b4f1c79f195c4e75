/*
 * Performs one blocking HTTP request and reports the outcome as a three-string array instead of
 * throwing. A request body, when given, is sent as UTF-8 with a fixed length; the response body
 * comes from the success or error stream, is gunzipped when the server declares gzip, is capped in
 * size and is returned as base64. Any exception yields status "0" with its message, and an opened
 * connection is disconnected on every path.
 */
package net.ralvimex.scorpioplayer2027.data

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/**
 * Minimal HTTP transport built on HttpURLConnection. The (gzip-decoded)
 * response body is returned base64-encoded as part of [status, b64, err].
 */
object Transport {
    private const val TAG = "spx-transport"
    private const val CONNECT_MS = 15_000
    private const val READ_MS = 60_000
    // Bodies larger than this are truncated.
    private const val MAX_BODY = 64L shl 20

    /** Returns [statusCode, base64Body, ""] on transport success (any HTTP
     *  status), ["0", "", errorMessage] when the request never reached a
     *  response. */
    @JvmStatic
    fun fetch(method: String, url: String?, body: String?, contentType: String?): Array<String> {
        // A null or empty url returns early in the same "0" error shape that exceptions produce.
        if (url.isNullOrEmpty()) return arrayOf("0", "", "empty url")
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method.uppercase()
                connectTimeout = CONNECT_MS
                readTimeout = READ_MS
                instanceFollowRedirects = true
                setRequestProperty("Accept", "*/*")
                setRequestProperty("User-Agent", "SCORPIO-PLAYER-2027-Android/1.0")
                if (body != null) {
                    // The form-encoded default applies only when a body is sent; bodiless requests
                    // set no content type.
                    setRequestProperty("Content-Type", contentType ?: "application/x-www-form-urlencoded")
                    doOutput = true
                }
            }
            if (body != null) {
                val bytes = body.toByteArray(Charsets.UTF_8)
                // Fixed-length mode needs the byte count, not the character count, because one
                // UTF-8 character can take several bytes.
                conn.setFixedLengthStreamingMode(bytes.size)
                conn.outputStream.use { it.write(bytes) }
            } else {
                conn.connect()
            }
            val status = conn.responseCode
            // Non-2xx responses read the error stream so their body is still returned; it can be
            // null, giving an empty body field.
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            if (stream == null) return arrayOf(status.toString(), "", "")
            var input = stream
            if (conn.contentEncoding?.contains("gzip", ignoreCase = true) == true) input = GZIPInputStream(stream)
            // The initial buffer is the content length clamped to 0 to MAX_BODY, with a minimum of
            // 8192, so an unknown length of -1 gives 8192 and a 1 MiB length gives 1 MiB.
            val out = ByteArrayOutputStream(minOf(maxOf(conn.contentLengthLong, 0L), MAX_BODY).toInt().coerceAtLeast(8192))
            val buf = ByteArray(64 * 1024)
            var total = 0L
            input.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n <= 0) break
                    total += n
                    // The check runs before writing, so the chunk that crosses the cap is
                    // discarded and the result holds at most MAX_BODY bytes.
                    if (total > MAX_BODY) { Log.w(TAG, "$method $url: body over $MAX_BODY B, truncated"); break }
                    out.write(buf, 0, n)
                }
            }
            val bytes = out.toByteArray()
            Log.i(TAG, "$method $url -> $status, ${bytes.size} B")
            // NO_WRAP keeps the base64 text on one line with no line breaks.
            arrayOf(status.toString(), Base64.encodeToString(bytes, Base64.NO_WRAP), "")
        } catch (t: Throwable) {
            Log.w(TAG, "$method $url failed: ${t.message}")
            arrayOf("0", "", t.message ?: t.toString())
        } finally {
            conn?.disconnect()
        }
    }
}
