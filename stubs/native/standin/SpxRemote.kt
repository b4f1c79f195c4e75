// Stand-in for libspx.so (the maker's native engine library, which can't be had here), part 3:
// remote control. A phone registers the secret a player shows and sends commands as single UDP
// datagrams authenticated with HMAC-SHA256 over that secret; the receiver (a TV) binds a UDP
// port, shows its pairing secret and accepts only datagrams that authenticate.
// Datagram: {"sender":ID,"seq":N,"payload":"{\"Command\":ID}","mac":HEX}, mac over "ID|N|payload".
// spx.c forwards SpxNative's nativeRemote* natives here.
package standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

object SpxRemote {
    private val COMMANDS = listOf("TogglePlayPause", "Play", "Pause", "Stop", "FastForward", "Rewind",
        "VolumeUp", "VolumeDown", "Mute", "Up", "Down", "Left", "Right", "Select", "Back")
    private const val MIN_SECRET = 16
    private val random = SecureRandom()

    @Volatile private var lastError = ""
    private var senderId = 0
    private var senderKey: ByteArray? = null
    private var seq = 0L
    private var receiver: DatagramSocket? = null
    private var receiverKey: ByteArray? = null

    @JvmStatic fun nativeRemoteLastError(): String = lastError

    @JvmStatic fun nativeRemoteCommands(): String =
        JSONObject().put("commands", JSONArray(COMMANDS.mapIndexed { i, n -> JSONObject().put("id", i).put("name", n) })).toString()

    @JvmStatic fun nativeRemoteCommandId(name: String?): Int = COMMANDS.indexOf(name)

    /** A fresh pairing for [deviceId]: a 6-digit code and a random secret, valid 5 minutes. */
    @JvmStatic fun nativeRemoteBeginPairing(deviceId: String?): String = pairing(deviceId, ByteArray(32).also(random::nextBytes)).toString()

    private fun pairing(deviceId: String?, secret: ByteArray) = JSONObject()
        .put("code", "%06d".format(random.nextInt(1_000_000)))
        .put("secret_b64", Base64.getEncoder().encodeToString(secret))
        .put("expires", System.currentTimeMillis() / 1000 + 300).put("device_id", deviceId.orEmpty())

    @Synchronized @JvmStatic fun nativeRemoteRegisterKey(id: Int, secretB64: String?): Int {
        val key = runCatching { Base64.getDecoder().decode(secretB64.orEmpty().trim()) }.getOrNull()
        if (key == null) { lastError = "secret is not valid base64"; return -2 }
        if (key.size < MIN_SECRET) { lastError = "secret too short: ${key.size} bytes, needs $MIN_SECRET"; return -3 }
        senderId = id; senderKey = key; lastError = ""
        return 0
    }

    @JvmStatic fun nativeRemoteKeyRegistered(): Int = if (senderKey != null) 1 else 0

    @Synchronized @JvmStatic fun nativeRemoteResetKeys(): Int { senderKey = null; return 0 }

    private fun mac(key: ByteArray, text: String): String =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }
            .doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Sends [payload] to host:port as one authenticated datagram; the count sent, or < 0. */
    @Synchronized @JvmStatic fun nativeRemoteSend(payload: String?, host: String?, port: Int): Int {
        val key = senderKey ?: run { lastError = "no key registered: pair first"; return -1 }
        val addr = runCatching { InetAddress.getByName(host.orEmpty().ifEmpty { null }) }.getOrNull()
            ?: run { lastError = "bad host '$host'"; return -2 }
        seq++
        val body = payload.orEmpty()
        val data = JSONObject().put("sender", senderId).put("seq", seq).put("payload", body)
            .put("mac", mac(key, "$senderId|$seq|$body")).toString().toByteArray()
        return try {
            DatagramSocket().use { it.send(DatagramPacket(data, data.size, addr, port)) }
            lastError = ""; 1
        } catch (t: Throwable) { lastError = "send: ${t.message}"; -4 }
    }

    /** Binds the receiver's UDP port; the pairing JSON it shows, or null (reason in lastError). */
    @Synchronized @JvmStatic fun nativeRemoteReceiverStart(port: Int, deviceId: String?): String? {
        nativeRemoteReceiverStop()
        val socket = runCatching { DatagramSocket(port) }.getOrElse { lastError = "bind UDP $port: ${it.message}"; return null }
        val secret = ByteArray(32).also(random::nextBytes)
        receiver = socket; receiverKey = secret
        return pairing(deviceId, secret).put("port", socket.localPort).toString()
    }

    @Synchronized @JvmStatic fun nativeRemoteReceiverStop() { receiver?.close(); receiver = null }

    /** Datagrams that arrive within [timeoutMs]: the commands of those that authenticate. */
    @JvmStatic fun nativeRemoteReceiverPoll(timeoutMs: Int): String {
        val s = receiver
        val key = receiverKey
        val commands = JSONArray()
        var refused = 0
        var status = ""
        if (s != null && key != null) {
            val buf = ByteArray(2048)
            var wait = maxOf(1, timeoutMs)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                try { s.soTimeout = wait; s.receive(p) } catch (_: SocketTimeoutException) { break } catch (_: Throwable) { break }
                wait = 1
                val d = runCatching { JSONObject(String(p.data, 0, p.length)) }.getOrNull()
                val body = d?.optString("payload").orEmpty()
                if (d == null || mac(key, "${d.optInt("sender")}|${d.optLong("seq")}|$body") != d.optString("mac")) {
                    refused++; status = "refused a datagram from ${p.address.hostAddress}: authentication failed"; continue
                }
                val id = runCatching { JSONObject(body).getInt("Command") }.getOrDefault(-1)
                val name = COMMANDS.getOrNull(id) ?: run { refused++; status = "unknown command $id"; null } ?: continue
                commands.put(JSONObject().put("id", id).put("name", name).put("sender", d.optInt("sender")))
                status = "$name from ${p.address.hostAddress}"
            }
        }
        return JSONObject().put("commands", commands).put("consumed", commands.length())
            .put("refused", refused).put("status", status).toString()
    }
}
