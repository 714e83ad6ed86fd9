// Stand-in for the Telnet CLI of a network device (a VSOL or vendor OLT, a BDCOM switch): a plain TCP
// server on a loopback port that asks for a username and password, then answers each command line
// from the table of replies a run gives it, ending every reply with the CLI prompt.
package com.example.devices

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap

class TelnetCliStandIn(
    private val username: String,
    private val password: String,
    /** The prompt shown after a good login, e.g. "OLT>". */
    private val prompt: String,
    replies: Map<String, Reply> = emptyMap(),
    /** Text sent before the login prompt. */
    private val banner: String = "",
    private val loginPrompt: String = "Username:",
) : AutoCloseable {
    /** A command's output; [prompt], when set, becomes the prompt from then on. */
    data class Reply(val text: String, val prompt: String? = null)

    val replies: MutableMap<String, Reply> = ConcurrentHashMap(replies)
    /** Every command line received after login, in order, over all sessions. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    private val server = loopbackTcpServer("telnet-cli-stand-in", ::session)
    val port: Int get() = server.localPort

    override fun close() = server.close()

    private fun session(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        runCatching {
            output.send(if (banner.isEmpty()) loginPrompt else "$banner\r\n$loginPrompt")
            val user = input.line() ?: return
            output.send("\r\nPassword:")
            val pass = input.line() ?: return
            if (user != username || pass != password) {
                output.send("\r\n% Bad password\r\n$loginPrompt")
                input.line()
                return
            }
            var current = prompt
            output.send("\r\n$current")
            while (true) {
                // C-Data CLIs take a 0x15 (line kill) before each command.
                val command = input.line()?.removePrefix("\u0015")?.trim() ?: return
                received += command
                val reply = replies[command]
                    ?: Reply("% Unknown command.")
                reply.prompt?.let { current = it }
                val body = reply.text.replace("\r\n", "\n").replace("\n", "\r\n")
                output.send(if (body.isEmpty()) "\r\n$current" else "\r\n$body\r\n$current")
            }
        }
    }

    private fun OutputStream.send(text: String) {
        write(text.toByteArray(Charsets.UTF_8))
        flush()
    }

    /** One input line without its CR/LF, or null at end of stream. */
    private fun InputStream.line(): String? {
        val line = StringBuilder()
        while (true) {
            val value = read()
            if (value < 0) return null
            if (value == '\n'.code) return line.toString()
            if (value != '\r'.code && value != 0) line.append(value.toChar())
        }
    }
}
