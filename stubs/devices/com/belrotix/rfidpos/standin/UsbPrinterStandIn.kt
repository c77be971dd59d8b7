// Plain device stand-in: a USB receipt printer that records every byte it is sent, and the timeout
// of each transfer.
package com.belrotix.rfidpos.standin

import android.hardware.usb.UsbDevice
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList

class UsbPrinterStandIn(device: UsbDevice) : UsbStandIn(device) {
    private val received = ByteArrayOutputStream()
    val timeouts = CopyOnWriteArrayList<Int>()

    override fun fromHost(data: ByteArray, timeoutMs: Int): Int = synchronized(received) {
        if (!plugged) return -1
        timeouts.add(timeoutMs)
        received.write(data)
        data.size
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }
}
