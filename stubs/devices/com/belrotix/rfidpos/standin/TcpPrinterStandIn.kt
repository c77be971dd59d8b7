// Plain device stand-in: a P1 receipt printer on raw TCP, listening on 127.0.0.1, that records
// what each connection sends.
package com.belrotix.rfidpos.standin

import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class TcpPrinterStandIn(port: Int = 0) : Closeable {
    private val server = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    }
    val port: Int = server.localPort

    /** What each connection sent, in order; a connection test leaves an empty entry. */
    val connections = CopyOnWriteArrayList<ByteArray>()

    init {
        thread(isDaemon = true, name = "tcp-printer") {
            while (true) {
                val socket = try { server.accept() } catch (_: IOException) { break }
                thread(isDaemon = true) { socket.use { connections.add(it.getInputStream().readBytes()) } }
            }
        }
    }

    override fun close() = server.close()
}
