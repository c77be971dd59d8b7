// Replacement for usb-serial-for-android (not served here): a USB-serial bridge and its ports.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
