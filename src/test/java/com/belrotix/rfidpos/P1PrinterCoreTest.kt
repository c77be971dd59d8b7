package com.belrotix.rfidpos

import com.belrotix.rfidpos.standin.TcpPrinterStandIn
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class P1PrinterCoreTest {
    @Test
    fun sendsThePayloadWhole() {
        TcpPrinterStandIn().use { printer ->
            val payload = ByteArray(300_000) { (it % 251).toByte() }
            assertEquals(P1PrinterCore.Outcome(true, payload.size, null),
                P1PrinterCore.sendAndAwait("127.0.0.1", printer.port, payload, 2000, 50))
            repeat(200) { if (printer.connections.isEmpty()) Thread.sleep(10) }
            assertArrayEquals(payload, printer.connections.single())
        }
    }

    @Test
    fun aClosedPortFailsAsRefused() {
        // Binding port 0 gets a free port, which use then closes, leaving nothing listening there.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val r = P1PrinterCore.sendAndAwait("127.0.0.1", port, byteArrayOf(1), 2000, 0)
        assertFalse(r.ok)
        assertTrue(r.error, r.error!!.contains("拒絕連線"))
    }
}
