// Replacement for usb-serial-for-android (not served here): finds the attached USB-serial bridges,
// by the usual bridge vendor ids or a CDC interface.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

class UsbSerialProber {
    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values.filter { isSerial(it) }.map { CdcSerialDriver(it) }

    private fun isSerial(dev: UsbDevice): Boolean =
        dev.vendorId in BRIDGE_VIDS || (0 until dev.interfaceCount).any {
            dev.getInterface(it).interfaceClass.let { c -> c == UsbConstants.USB_CLASS_COMM || c == UsbConstants.USB_CLASS_CDC_DATA }
        }

    companion object {
        /** WCH CH34x, Silicon Labs CP210x, FTDI, Prolific PL2303. */
        private val BRIDGE_VIDS = setOf(0x1A86, 0x10C4, 0x0403, 0x067B)

        @JvmStatic
        fun getDefaultProber() = UsbSerialProber()
    }
}
