// Replacement for usb-serial-for-android (not served here): a thread that reads a serial port and
// hands each chunk to a listener.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, private val listener: Listener) : Runnable {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    /** ms each read waits; 0 waits without end. */
    var readTimeout = 0

    @Volatile private var running = false

    fun start() {
        running = true
        Thread(this, "SerialInputOutputManager").start()
    }

    fun stop() {
        running = false
    }

    override fun run() {
        val buf = ByteArray(4096)
        try {
            while (running) {
                val n = port.read(buf, readTimeout)
                if (n > 0 && running) listener.onNewData(buf.copyOf(n))
            }
        } catch (e: Exception) {
            if (running) listener.onRunError(e)
        }
    }
}
