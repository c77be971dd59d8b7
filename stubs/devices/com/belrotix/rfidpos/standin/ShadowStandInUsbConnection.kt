// Part of the USB device stand-ins: Robolectric's own UsbDeviceConnection can't serve a device, so
// this shadow routes each transfer by direction to the UsbStandIn of the connection's device.
package com.belrotix.rfidpos.standin

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(UsbDeviceConnection::class)
class ShadowStandInUsbConnection {
    @RealObject private lateinit var real: UsbDeviceConnection

    private fun standIn(): UsbStandIn? =
        UsbStandIn.attached[ReflectionHelpers.getField<UsbDevice>(real, "mDevice").deviceName]

    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = standIn()?.plugged == true

    @Implementation
    fun releaseInterface(intf: UsbInterface): Boolean = true

    /**
     * requestType, index, length and timeout are ignored here, unlike Android, which sends them
     * all in the setup packet and waits up to timeout ms.
     */
    @Implementation
    fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int): Int =
        standIn()?.control(request, value, buffer) ?: -1

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)

    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        val device = standIn() ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) {
            device.toHost(buffer, offset, length, timeout)
        } else {
            device.fromHost(buffer.copyOfRange(offset, offset + length), timeout)
        }
    }
}
