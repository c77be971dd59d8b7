// Plain device stand-in (no USB hardware here): a USB device behind Robolectric's UsbManager whose
// bulk and control transfers ShadowStandInUsbConnection hands to it.
package com.belrotix.rfidpos.standin

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.concurrent.ConcurrentHashMap

abstract class UsbStandIn(val device: UsbDevice) {
    @Volatile var plugged = true
        private set

    open fun plug(on: Boolean) {
        plugged = on
    }

    /** Bulk OUT: the bytes the host sent; returns how many were taken, -1 when unplugged. */
    abstract fun fromHost(data: ByteArray, timeoutMs: Int): Int

    /** Bulk IN: bytes for the host, -1 on timeout or when unplugged. */
    open fun toHost(buf: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int = -1

    open fun control(request: Int, value: Int, data: ByteArray?): Int = if (plugged) data?.size ?: 0 else -1

    companion object {
        /** Stand-ins by UsbDevice.deviceName. */
        val attached = ConcurrentHashMap<String, UsbStandIn>()
        private var next = 1

        /** One interface of the given class: a bulk IN/OUT pair, or an interrupt IN for HID. */
        fun usbDevice(vendorId: Int, productId: Int, interfaceClass: Int, product: String): UsbDevice {
            val endpoints = if (interfaceClass == UsbConstants.USB_CLASS_HID) {
                arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10))
            } else {
                arrayOf(
                    UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                    UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                )
            }
            val iface = UsbInterface(0, 0, product, interfaceClass, 0, 0).apply { setEndpoints(endpoints) }
            val cfg = UsbConfiguration(1, "cfg", 0x80, 50).apply { setInterfaces(arrayOf(iface)) }
            val serial = "SN${next}"
            return UsbDevice.Builder(
                "/dev/bus/usb/001/%03d".format(next++), vendorId, productId, 0, 0, 0, "maker", product, "1.00",
                arrayOf(cfg), serial, false, false, false, false, false,
            ).build(object : IUsbSerialReader.Default() { override fun getSerial(p: String?) = serial })
        }
    }
}
