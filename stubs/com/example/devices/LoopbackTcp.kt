// Part of the device stand-ins (TelnetCliStandIn, RouterOsApiStandIn): a TCP server socket on a free loopback
// port that runs each connection's [session] on a daemon thread of its own, until the socket is closed.
package com.example.devices

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException

internal fun loopbackTcpServer(name: String, session: (Socket) -> Unit): ServerSocket =
    ServerSocket(0, 8, InetAddress.getLoopbackAddress()).also { server ->
        Thread({
            while (!server.isClosed) {
                val socket = try {
                    server.accept()
                } catch (_: SocketException) {
                    return@Thread
                }
                Thread({ socket.use(session) }, "$name-session").apply { isDaemon = true }.start()
            }
        }, name).apply { isDaemon = true }.start()
    }
