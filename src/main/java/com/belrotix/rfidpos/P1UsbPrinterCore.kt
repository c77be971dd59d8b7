package com.belrotix.rfidpos

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * Raw byte sender to a USB receipt printer (P1).
 * Auto-detects the printer by USB interface class 7; or target by vid/pid.
 *
 * CONTRACT (printer OFFLINE / UNREACHABLE). This FAILS LOUDLY: ANY unrecoverable
 * failure → success=false.
 *  * no device / denied / open fail / claim fail / write-short → nothing printed
 *    → success=false.
 *  * An exception after the whole payload was written → success=true.
 */
object P1UsbPrinterCore {

    data class UsbPrinterInfo(
        val vendorId: Int,
        val productId: Int,
        val productName: String,
        val hasPermission: Boolean,
        val kind: String = "printer",
        val hasBulkOut: Boolean = false,
    )

    /** A candidate USB device for the printer dropdown ([listCandidates]). */
    data class UsbCandidate(
        val vendorId: Int,
        val productId: Int,
        val name: String,
        val hasPermission: Boolean,
        /** "printer" / "serial" / "hid" / "maybe-printer" / "other" */
        val kind: String,
        val hasBulkOut: Boolean,
    )

    const val CHUNK_BYTES = 16 * 1024

    /** Split [totalBytes] into successive ranges ≤ [chunkBytes]. Empty if totalBytes <= 0. */
    fun chunkOffsets(totalBytes: Int, chunkBytes: Int = CHUNK_BYTES): List<IntRange> {
        // A non-positive chunk size would never advance the offset, so it returns empty.
        if (totalBytes <= 0 || chunkBytes <= 0) return emptyList()
        // Ceiling division sizes the list: 40000 bytes at 16384 per chunk gives 3 ranges,
        // 0..16383, 16384..32767 and 32768..39999.
        val out = ArrayList<IntRange>((totalBytes + chunkBytes - 1) / chunkBytes)
        var offset = 0
        while (offset < totalBytes) {
            val end = minOf(offset + chunkBytes, totalBytes)
            out.add(offset until end)
            offset = end
        }
        return out
    }

    private fun isPrinterClass(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            if (dev.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_PRINTER) return true
        }
        return false
    }

    fun listPrinters(usb: UsbManager): List<UsbPrinterInfo> =
        listCandidates(usb).filter { it.kind == "printer" }
            .map { UsbPrinterInfo(it.vendorId, it.productId, it.name, it.hasPermission, it.kind, it.hasBulkOut) }

    /** Vendor IDs treated as USB-serial bridges — fine for serial, NOT for our printer. */
    private val SERIAL_VIDS = setOf(0x1A86, 0x10C4, 0x0403, 0x067B, 0x0483)

    private fun hasBulkOut(dev: UsbDevice): Boolean {
        for (i in 0 until dev.interfaceCount) {
            val ui = dev.getInterface(i)
            for (e in 0 until ui.endpointCount) {
                val ep = ui.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) return true
            }
        }
        return false
    }

    private fun hasClass(dev: UsbDevice, cls: Int): Boolean {
        for (i in 0 until dev.interfaceCount) {
            if (dev.getInterface(i).interfaceClass == cls) return true
        }
        return false
    }

    fun classify(usb: UsbManager, dev: UsbDevice): UsbCandidate {
        // WHITELIST printer. Having a plain bulk-OUT is NOT enough — only a printer-class
        // device is "printer".
        val kind = when {
            isPrinterClass(dev) -> "printer"
            // Branch order matters: a printer-class interface wins even on a serial-bridge vendor
            // id or alongside HID.
            dev.vendorId in SERIAL_VIDS || hasClass(dev, UsbConstants.USB_CLASS_CDC_DATA) || hasClass(dev, UsbConstants.USB_CLASS_COMM) -> "serial"
            hasClass(dev, UsbConstants.USB_CLASS_HID) -> "hid"
            hasBulkOut(dev) -> "maybe-printer" // bulk-OUT only, unknown class
            else -> "other"
        }
        return UsbCandidate(dev.vendorId, dev.productId, dev.productName ?: "USB 裝置",
            usb.hasPermission(dev), kind, hasBulkOut(dev))
    }

    /** All attached USB devices, printers first. Drives the printer dropdown (detection only). */
    fun listCandidates(usb: UsbManager): List<UsbCandidate> =
        usb.deviceList.values.map { classify(usb, it) }
            .sortedByDescending { it.kind == "printer" }

    /**
     * Resolve a device to print to. If a specific vid/pid is given, use exactly that. Otherwise
     * prefer a printer-class (7) device, then fall back to any other device with a bulk-OUT
     * endpoint that is not a serial bridge, HID, CDC data or communications device.
     * Returns null when nothing fits.
     */
    fun pickDevice(usb: UsbManager, vendorId: Int?, productId: Int?): UsbDevice? {
        val devices = usb.deviceList.values
        if (vendorId != null && productId != null) {
            // Explicit target that isn't attached → nothing (never silently print elsewhere).
            return devices.firstOrNull { it.vendorId == vendorId && it.productId == productId }
        }
        devices.firstOrNull { isPrinterClass(it) }?.let { return it }
        // Fallback: a printer not reporting class 7, identified by its bulk-OUT endpoint.
        return devices.firstOrNull {
            it.vendorId !in SERIAL_VIDS &&
                !hasClass(it, UsbConstants.USB_CLASS_HID) &&
                !hasClass(it, UsbConstants.USB_CLASS_CDC_DATA) &&
                !hasClass(it, UsbConstants.USB_CLASS_COMM) && hasBulkOut(it)
        }
    }

    /** First bulk-OUT endpoint, preferring a printer-class (7) interface. */
    private fun findBulkOut(dev: UsbDevice): Pair<UsbInterface, UsbEndpoint>? {
        val interfaces = (0 until dev.interfaceCount)
            .map { dev.getInterface(it) }
            .sortedByDescending { it.interfaceClass == UsbConstants.USB_CLASS_PRINTER }
        for (ui in interfaces) {
            for (e in 0 until ui.endpointCount) {
                val ep = ui.getEndpoint(e)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.direction == UsbConstants.USB_DIR_OUT
                ) return ui to ep
            }
        }
        return null
    }

    /** Claim the printer interface and bulk-OUT the raw bytes in [CHUNK_BYTES] chunks. */
    fun sendAndAwait(
        usb: UsbManager,
        vendorId: Int?,
        productId: Int?,
        payload: ByteArray?,
        timeoutMs: Int,
    ): P1PrinterCore.Outcome {
        val device = pickDevice(usb, vendorId, productId)
            ?: return P1PrinterCore.Outcome(false, null, "沒有偵測到 USB 出單機,請確認 USB 線已插好、P1 電源已開")
        // Checked before openDevice. The fixed token stands in for a user message here.
        if (!usb.hasPermission(device)) return P1PrinterCore.Outcome(false, null, "NEEDS_PERMISSION")

        var connection: UsbDeviceConnection? = null
        var iface: UsbInterface? = null
        // Set only after every chunk transferred in full. A null or empty payload leaves it false
        // but still returns success below, with nothing sent.
        var sent = false // whole payload written
        try {
            connection = usb.openDevice(device)
                ?: return P1PrinterCore.Outcome(false, null, "USB 出單機打不開(裝置忙碌或已被拔除),請重插 USB 線再試")
            val (ui, ep) = findBulkOut(device)
                ?: return P1PrinterCore.Outcome(false, null, "這個 USB 裝置沒有可寫入的印表機通道(可能不是出單機)")
            iface = ui
            // force=true detaches any kernel driver bound to the interface so the claim can
            // succeed.
            if (!connection.claimInterface(ui, true)) {
                return P1PrinterCore.Outcome(false, null, "USB 出單機被其他程式占用,請關閉其他列印 App 再試")
            }
            if (payload != null && payload.isNotEmpty()) {
                for (r in chunkOffsets(payload.size)) {
                    // The until range is end-exclusive, so last + 1 restores the exclusive end for
                    // copyOfRange.
                    val chunk = payload.copyOfRange(r.first, r.last + 1)
                    // bulkTransfer returns the byte count or a negative value on error or timeout.
                    // Anything but the full chunk aborts the job; later chunks are not attempted.
                    if (connection.bulkTransfer(ep, chunk, chunk.size, timeoutMs) != chunk.size) {
                        return P1PrinterCore.Outcome(false, null, "USB 傳輸中斷(可能沒紙或線鬆了),這張單沒有印出,請檢查後補印")
                    }
                }
                sent = true
            }
            return P1PrinterCore.Outcome(true, payload?.size, null)
        } catch (e: Exception) {
            // The whole payload was already handed to the printer, so a later exception (for
            // example during cleanup) still reports success. Reporting failure here could lead to
            // a duplicate reprint.
            return if (sent) {
                P1PrinterCore.Outcome(true, payload?.size, null)
            } else {
                P1PrinterCore.Outcome(false, null, "USB 列印失敗:${e.message ?: "未知錯誤"}")
            }
        } finally {
            // Release before close. Each step is wrapped so a cleanup failure cannot replace the
            // outcome already chosen.
            runCatching { iface?.let { connection?.releaseInterface(it) } }
            runCatching { connection?.close() }
        }
    }
}
