// Part of the USB device stand-ins: the system's permission dialog. Robolectric's UsbManager keeps
// no permission requests, so this shadow records each one; the host answers it on a grant.
package com.belrotix.rfidpos.standin

import android.app.PendingIntent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowStandInUsbManager : ShadowUsbManager() {
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        requests.add(device to pi)
    }

    companion object {
        val requests = CopyOnWriteArrayList<Pair<UsbDevice, PendingIntent>>()
    }
}
