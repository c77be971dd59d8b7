// Replacement for usb-serial-for-android (not served here): one serial port of a USB-serial bridge.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.Closeable

interface UsbSerialPort : Closeable {
    fun open(connection: UsbDeviceConnection)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)
    fun setDTR(value: Boolean)
    fun setRTS(value: Boolean)
    fun write(src: ByteArray, timeout: Int)

    /** Bytes read into dest, 0 when nothing came within timeout ms. */
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
