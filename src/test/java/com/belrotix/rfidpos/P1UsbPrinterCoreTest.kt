package com.belrotix.rfidpos

import android.hardware.usb.UsbManager
import com.belrotix.rfidpos.standin.UsbStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class P1UsbPrinterCoreTest {
    private val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)!!

    /**
     * The product id is the key the asserts use; the product name is dev followed by that id.
     */
    private fun attach(vid: Int, pid: Int, cls: Int) =
        UsbStandIn.usbDevice(vid, pid, cls, "dev$pid").also { shadowOf(usb).addOrUpdateUsbDevice(it, false) }

    @Test
    fun classifiesEachKindAndListsPrintersFirst() {
        // Class 3 is HID, 10 is CDC data and 7 is printer. Class 0xFF is vendor-specific: it
        // counts as serial for vendor 0x1A86 and as maybe-printer for 0x1234.
        attach(0x046D, 1, 3)
        attach(0x1A86, 2, 0xFF)
        attach(0x2341, 3, 10)
        attach(0x1234, 4, 0xFF)
        attach(0x0483, 5, 7)
        val list = P1UsbPrinterCore.listCandidates(usb)
        assertEquals("printer", list.first().kind)
        assertEquals(mapOf(1 to "hid", 2 to "serial", 3 to "serial", 4 to "maybe-printer", 5 to "printer"),
            list.associate { it.productId to it.kind })
    }

    @Test
    fun pickDevicePrefersPrinterClassThenAPlainBulkOut() {
        attach(0x046D, 1, 3)
        val serial = attach(0x1A86, 2, 0xFF)
        val bulk = attach(0x1234, 4, 0xFF)
        // With no printer-class device, the vendor-specific device not taken as serial is picked;
        // the serial adapter and the HID device are not.
        assertEquals(bulk, P1UsbPrinterCore.pickDevice(usb, null, null))
        val printer = attach(0x0483, 5, 7)
        assertEquals(printer, P1UsbPrinterCore.pickDevice(usb, null, null))
        // Explicit ids pick their device even when it is serial, and ids that match nothing give
        // null.
        assertEquals(serial, P1UsbPrinterCore.pickDevice(usb, 0x1A86, 2))
        assertNull(P1UsbPrinterCore.pickDevice(usb, 0x1A86, 9))
    }
}
