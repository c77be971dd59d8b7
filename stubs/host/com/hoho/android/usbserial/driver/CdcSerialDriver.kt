// Replacement for usb-serial-for-android (not served here): a single-port bridge driven with CDC
// class requests (line coding, control lines) and bulk transfers on its data interface.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    /**
     * Always one port; the library's CDC driver can give several on a composite device.
     */
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        private var conn: UsbDeviceConnection? = null
        private lateinit var dataIface: UsbInterface
        private lateinit var inEp: UsbEndpoint
        private lateinit var outEp: UsbEndpoint
        private var dtr = false
        private var rts = false

        // Claims only the first interface with bulk IN and OUT; the library also claims the
        // control interface.
        override fun open(connection: UsbDeviceConnection) {
            for (i in 0 until device.interfaceCount) {
                val ui = device.getInterface(i)
                val bulk = (0 until ui.endpointCount).map { ui.getEndpoint(it) }
                    .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                val inE = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
                val outE = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
                if (!connection.claimInterface(ui, true)) throw IOException("無法取得 USB 序列介面")
                dataIface = ui; inEp = inE; outEp = outE; conn = connection
                return
            }
            throw IOException("這個 USB 裝置沒有序列資料通道")
        }

        // Unlike the library, a bad baud rate or data bits gives no IllegalArgumentException, and
        // 1.5 stop bits go out as 2, not 1.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val stopCode = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stopCode.toByte(), parity.toByte(), dataBits.toByte(),
            )
            control(SET_LINE_CODING, 0, coding)
        }

        override fun setDTR(value: Boolean) { dtr = value; controlLines() }
        override fun setRTS(value: Boolean) { rts = value; controlLines() }

        private fun controlLines() =
            control(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)

        private fun control(request: Int, value: Int, data: ByteArray?) {
            val c = conn ?: throw IOException("序列埠未開啟")
            if (c.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value, 0, data, data?.size ?: 0, 5000) < 0) {
                throw IOException("序列埠控制指令失敗")
            }
        }

        override fun write(src: ByteArray, timeout: Int) {
            val c = conn ?: throw IOException("序列埠未開啟")
            var offset = 0
            while (offset < src.size) {
                val chunk = src.copyOfRange(offset, minOf(src.size, offset + outEp.maxPacketSize))
                val n = c.bulkTransfer(outEp, chunk, chunk.size, timeout)
                if (n <= 0) throw IOException("序列埠寫入失敗")
                offset += n
            }
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = conn ?: throw IOException("序列埠未開啟")
            val n = c.bulkTransfer(inEp, dest, dest.size, timeout)
            if (n >= 0) return n
            // A quiet line times out too: only a device that no longer answers GET_STATUS is lost.
            if (c.controlTransfer(REQTYPE_DEVICE_TO_HOST, GET_STATUS, 0, 0, ByteArray(2), 2, 200) < 0) {
                throw IOException("USB 序列連線中斷")
            }
            return 0
        }

        // Returns quietly when not open, where the library throws IOException.
        override fun close() {
            val c = conn ?: return
            conn = null
            runCatching { c.releaseInterface(dataIface) }
            c.close()
        }
    }

    private companion object {
        const val REQTYPE_HOST_TO_INTERFACE = 0x21
        const val REQTYPE_DEVICE_TO_HOST = 0x80
        const val GET_STATUS = 0x00
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
    }
}
