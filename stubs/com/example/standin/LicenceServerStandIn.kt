// Stand-in for the licence server (check, /checkout, /phone-login, /pin-reset, /pin-change), which
// cannot be had here. A tiny HTTP server on the loopback address that REFUSES every call, in the
// answer format licence/AnswerReaders.kt reads: the check gets {"valid": false, "reason":
// "not_licensed"}, the other calls {"ok": false} with a message. It issues no token of any kind.
// Runs point LicenceKeeper at it through the one setting LicenceKeeper.SERVER_URL_PROPERTY:
//     System.setProperty(LicenceKeeper.SERVER_URL_PROPERTY, LicenceServerStandIn.start().url)
package com.example.standin

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

class LicenceServerStandIn private constructor(private val socket: ServerSocket) : Closeable {
    /** The licence address to hand to LicenceKeeper; the other calls are paths under it. */
    val url: String = "http://${socket.inetAddress.hostAddress}:${socket.localPort}$BASE_PATH"

    init {
        thread(isDaemon = true, name = "licence-server-stand-in") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { client.use(::answer) } }
            }
        }
    }

    private fun answer(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        val requestLine = readHttpLine(input)
        var length = 0
        while (true) {
            val header = readHttpLine(input).ifEmpty { break }
            if (header.startsWith("Content-Length:", ignoreCase = true)) length = header.substringAfter(':').trim().toInt()
        }
        repeat(length) { input.read() }
        val path = requestLine.split(' ').getOrElse(1) { "" }.substringBefore('?')
        val call = path.removePrefix(BASE_PATH).takeIf { path.startsWith(BASE_PATH) }
        val (status, body) = when (call) {
            "" -> 200 to JSONObject().put("valid", false).put("reason", "not_licensed")
                .put("message", "No licence was found for this account.")
            "/checkout" -> 200 to JSONObject().put("ok", false).put("message", "Buying is not open.")
            "/phone-login" -> 401 to JSONObject().put("ok", false).put("message", "Sign-in by mobile number was refused.")
            "/pin-reset" -> 200 to JSONObject().put("ok", false).put("message", "No new PIN was sent.")
            "/pin-change" -> 401 to JSONObject().put("ok", false).put("message", "The PIN change was refused.")
            else -> 404 to JSONObject().put("ok", false).put("message", "Not found.")
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        val reason = mapOf(200 to "OK", 401 to "Unauthorized", 404 to "Not Found").getValue(status)
        client.getOutputStream().apply {
            write(("HTTP/1.1 $status $reason\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\n" +
                "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
            write(bytes)
            flush()
        }
    }

    override fun close() = socket.close()

    companion object {
        private const val BASE_PATH = "/api/license/app-account"

        /** Starts the stand-in on a free loopback port. */
        @JvmStatic
        fun start(): LicenceServerStandIn =
            LicenceServerStandIn(ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
    }
}

/** One line of an HTTP request head, without its CR LF (the Drive stand-in reads requests the same way). */
internal fun readHttpLine(input: InputStream): String {
    val line = StringBuilder()
    while (true) {
        val c = input.read()
        if (c == -1 || c == '\n'.code) break
        if (c != '\r'.code) line.append(c.toChar())
    }
    return line.toString()
}
