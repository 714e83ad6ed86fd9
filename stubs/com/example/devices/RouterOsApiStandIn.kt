// Stand-in for a MikroTik router's RouterOS API (TCP 8728): a plain TCP server on a loopback port that
// speaks the length-prefixed sentence protocol, checks /login against the account a run gives it and
// answers each print command with the records of its table (!re sentences, then !done).
package com.example.devices

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class RouterOsApiStandIn(
    private val username: String,
    private val password: String,
    /** Command word (e.g. "/system/resource/print") to the records it prints. */
    records: Map<String, List<Map<String, String>>> = emptyMap(),
) : AutoCloseable {
    val records: MutableMap<String, List<Map<String, String>>> = ConcurrentHashMap(records)
    private val server = loopbackTcpServer("routeros-api-stand-in", ::session)
    val port: Int get() = server.localPort

    override fun close() = server.close()

    private fun session(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        var loggedIn = false
        runCatching {
            while (true) {
                val sentence = input.sentence() ?: return
                val command = sentence.firstOrNull() ?: continue
                // Only =key=value words are read, and only /login uses them. A print here returns
                // every record of its table, unlike RouterOS, which narrows the reply by
                // =.proplist= and ?query words.
                val attributes = sentence.drop(1).filter { it.startsWith("=") }.associate {
                    it.substring(1).substringBefore('=') to it.substring(1).substringAfter('=', "")
                }
                when {
                    command == "/login" -> {
                        loggedIn = attributes["name"] == username && attributes["password"] == password
                        if (!loggedIn) output.sentence("!trap", "=message=invalid user name or password (6)")
                        output.sentence("!done")
                    }
                    !loggedIn -> {
                        output.sentence("!trap", "=message=not logged in")
                        output.sentence("!done")
                    }
                    else -> {
                        val rows = records[command]
                        if (rows == null) output.sentence("!trap", "=message=no such command")
                        rows.orEmpty().forEach { row ->
                            output.sentence("!re", *row.map { (key, value) -> "=$key=$value" }.toTypedArray())
                        }
                        output.sentence("!done")
                    }
                }
            }
        }
    }

    private fun OutputStream.sentence(vararg words: String) {
        val buffer = ByteArrayOutputStream()
        words.forEach { word ->
            val bytes = word.toByteArray(Charsets.UTF_8)
            val size = bytes.size
            when {
                size < 0x80 -> buffer.write(size)
                size < 0x4000 -> { buffer.write((size shr 8) or 0x80); buffer.write(size and 0xFF) }
                else -> { buffer.write((size shr 16) or 0xC0); buffer.write((size shr 8) and 0xFF); buffer.write(size and 0xFF) }
            }
            buffer.write(bytes)
        }
        buffer.write(0)
        write(buffer.toByteArray())
        flush()
    }

    /** One sentence's words, or null at end of stream. */
    private fun InputStream.sentence(): List<String>? {
        val words = mutableListOf<String>()
        while (true) {
            val first = read()
            if (first < 0) return null
            if (first == 0) return words
            // A first byte of 0xE0 or more is read here as a three-byte length, although RouterOS
            // uses such bytes for four- and five-byte lengths.
            val size = when {
                first and 0x80 == 0 -> first
                first and 0xC0 == 0x80 -> ((first and 0x3F) shl 8) or read()
                else -> ((first and 0x1F) shl 16) or (read() shl 8) or read()
            }
            val bytes = ByteArray(size)
            var offset = 0
            while (offset < size) {
                val count = read(bytes, offset, size - offset)
                if (count < 0) return null
                offset += count
            }
            words += String(bytes, Charsets.UTF_8)
        }
    }
}
