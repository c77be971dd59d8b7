/*
 * Exposes printer operations to the web layer over three transports: raw TCP to a host and port,
 * Android USB host to a vendor/product pair, and the P1SunmiPrinterCore path selected by mode
 * "sunmi". Each plugin method checks its arguments on the calling thread, then runs the blocking
 * send or probe on the shared cached pool and resolves the call from that worker. Failures are
 * reported by resolving with ok false and an error string, not by rejecting. A USB send that fails
 * with NEEDS_PERMISSION opens the system permission dialog, and pendingPermReqs keeps at most one
 * open request per vendor/product pair.
 */
package com.belrotix.rfidpos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.util.Base64

import androidx.core.content.ContextCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors

/**
 * P1 出單機外掛：提供「測試連線」、「直接列印一段 base64」、列出 USB 出單機與查詢內建出單機狀態。
 *
 * 送件模式(mode)：
 * - tcp(預設)：以 host/port(預設 9100) Raw TCP 直送。
 * - usb：以 Android USB Host 送到 vendorId/productId 指定的裝置。
 * - sunmi：送到內建出單機。
 */
@CapacitorPlugin(name = "P1Printer")
class P1PrinterPlugin : Plugin() {
    // cached pool：每筆送件都在背景執行緒進行
    private val pool = Executors.newCachedThreadPool()

    // 待回呼的 USB 權限請求 key（vendorId + productId）：同一台裝置同時只送一次請求
    private val pendingPermReqs: MutableSet<Long> = Collections.synchronizedSet(HashSet<Long>())

    @PluginMethod
    fun testConnection(call: PluginCall) {
        // The timeout is clamped before the mode is chosen, but the sunmi branch never uses it.
        val timeoutMs = clampTimeout(call.getInt("timeoutMs"))
        if (sunmiMode(call)) {
            pool.execute {
                val r = P1SunmiPrinterCore.sendAndAwait(context, null)
                if (r.ok) {
                    call.resolve(JSObject().put("ok", true))
                } else {
                    sunmiFail(call, r.error)
                }
            }
            return
        }
        if (usbMode(call)) {
            // Missing ids stay null and are passed through to the USB core as they are; present
            // ids are clamped to the 16-bit range by usbId.
            val vid = usbId(call, "vendorId")
            val pid = usbId(call, "productId")
            pool.execute {
                // A null payload is what makes this a connection test rather than a print.
                val r = P1UsbPrinterCore.sendAndAwait(usbManager(), vid, pid, null, timeoutMs)
                if (r.ok) {
                    call.resolve(JSObject().put("ok", true))
                } else {
                    // The permission dialog is requested before the call resolves, so the caller
                    // gets retryable true while the dialog is already opening.
                    maybeRequestUsbPermission(vid, pid, r.error)
                    usbFail(call, r.error)
                }
            }
            return
        }
        val host = call.getString("host")?.trim()
        if (host.isNullOrBlank()) {
            ok(call, false, "沒有設定出單機 IP")
            return
        }
        // The port falls back to 9100 but is not range-checked here.
        val port = call.getInt("port") ?: 9100
        pool.execute {
            // The flush time is passed as 0 here, whereas printBase64 defaults it to
            // DEFAULT_FLUSH_MS.
            val r = P1PrinterCore.sendAndAwait(host, port, null, timeoutMs, 0)
            if (r.ok) {
                call.resolve(JSObject().put("ok", true))
            } else {
                ok(call, false, r.error ?: "連線失敗")
            }
        }
    }

    @PluginMethod
    fun printBase64(call: PluginCall) {
        // Base64.decode throws IllegalArgumentException on malformed input, which is caught here.
        // A missing "data" field decodes to an empty array, and the check below rejects that.
        val bytes = try {
            Base64.decode(call.getString("data") ?: "", Base64.DEFAULT)
        } catch (e: Exception) {
            ok(call, false, "列印資料格式錯誤,請重新送出這張單")
            return
        }
        if (bytes.isEmpty()) {
            ok(call, false, "列印資料是空的,沒有東西可以印")
            return
        }
        // For example, a decoded payload of 3,145,728 bytes exceeds the 2,097,152-byte limit and
        // is refused with the message showing 3072 KB.
        if (bytes.size > MAX_PAYLOAD_BYTES) {
            ok(
                call,
                false,
                "列印資料異常地大(${bytes.size / 1024} KB),為了避免出單機吐掉整捲紙," +
                    "這張單沒有送出;請通知店長",
            )
            return
        }
        val timeoutMs = clampTimeout(call.getInt("timeoutMs"))
        if (sunmiMode(call)) {
            pool.execute {
                val r = P1SunmiPrinterCore.sendAndAwait(context, bytes)
                if (r.ok) {
                    // The reported byte count comes from the core when it supplies one; otherwise
                    // it is the decoded length.
                    call.resolve(JSObject().put("ok", true).put("bytes", r.bytes ?: bytes.size))
                } else {
                    sunmiFail(call, r.error)
                }
            }
            return
        }
        if (usbMode(call)) {
            val vid = usbId(call, "vendorId")
            val pid = usbId(call, "productId")
            pool.execute {
                val r = P1UsbPrinterCore.sendAndAwait(usbManager(), vid, pid, bytes, timeoutMs)
                if (r.ok) {
                    call.resolve(JSObject().put("ok", true).put("bytes", r.bytes ?: bytes.size))
                } else {
                    maybeRequestUsbPermission(vid, pid, r.error)
                    usbFail(call, r.error)
                }
            }
            return
        }
        val host = call.getString("host")?.trim()
        if (host.isNullOrBlank()) {
            ok(call, false, "沒有設定出單機 IP,請到後台把出單機的 IP 填上")
            return
        }
        val port = call.getInt("port") ?: 9100
        // Only the TCP path uses this value. For example, 9000 becomes 5000 and -5 becomes 0.
        val flushMs = (call.getInt("flushMs") ?: DEFAULT_FLUSH_MS)
            .coerceIn(0, MAX_FLUSH_MS)
        pool.execute {
            val r = P1PrinterCore.sendAndAwait(host, port, bytes, timeoutMs, flushMs)
            if (r.ok) {
                call.resolve(JSObject().put("ok", true).put("bytes", r.bytes ?: bytes.size))
            } else {
                ok(
                    call,
                    false,
                    r.error ?: "連線逾時,請確認出單機電源已開啟,而且裝置與出單機接在同一個 Wi-Fi",
                )
            }
        }
    }

    /**
     * 列出已連接的 USB 候選裝置。
     */
    @PluginMethod
    fun listUsbPrinters(call: PluginCall) {
        // Unlike the other methods, this runs synchronously on the calling thread.
        val entries = P1UsbPrinterCore.listCandidates(usbManager())
        val list = JSArray()
        for (e in entries) {
            list.put(
                JSObject()
                    .put("vendorId", e.vendorId)
                    .put("productId", e.productId)
                    .put("productName", e.name)
                    .put("hasPermission", e.hasPermission)
                    .put("kind", e.kind)
                    .put("hasBulkOut", e.hasBulkOut),
            )
        }
        // 第一台尚無權限的（疑似）出單機：自動補一次權限請求
        entries.firstOrNull { (it.kind == "printer" || it.kind == "maybe-printer") && !it.hasPermission }
            ?.let { requestUsbPermission(it.vendorId, it.productId) }
        // At most one permission request is started per listing, for the first matching entry in
        // list order.
        call.resolve(JSObject().put("ok", true).put("printers", list))
    }

    /**
     * 只在 error = NEEDS_PERMISSION 時，對挑到的裝置跳系統授權彈窗。
     */
    private fun maybeRequestUsbPermission(vid: Int?, pid: Int?, error: String?) {
        if (error != "NEEDS_PERMISSION") return
        // pickDevice resolves the target even when vid or pid is null. Its actual ids, not the
        // arguments, are then used for the permission request.
        val device = P1UsbPrinterCore.pickDevice(usbManager(), vid, pid) ?: return
        requestUsbPermission(device.vendorId, device.productId)
    }

    // per-VID+PID key：同一台裝置同時只會有一個待回呼的請求；不同裝置不互鎖
    private fun requestUsbPermission(vid: Int, pid: Int) {
        val usb = usbManager()
        // An exact vendor/product match is required; if the device has been unplugged, nothing is
        // requested.
        val device = usb.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
            ?: return
        if (usb.hasPermission(device)) return
        val key = permKey(vid, pid)
        // Set.add returns false when the key is already present, so a second failure before the
        // dialog is answered does not stack another request.
        if (!pendingPermReqs.add(key)) return // 本裝置已有一顆待回呼
        // The package is set explicitly to match the non-exported receiver. FLAG_IMMUTABLE
        // satisfies the Android 12+ rule that PendingIntents must declare mutability.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        // Every request registers its own receiver. On the first matching broadcast the receiver
        // removes itself and frees the key, so a later failure can ask again. runCatching absorbs
        // an unregister of an already-removed receiver.
        ContextCompat.registerReceiver(
            context,
            object : BroadcastReceiver() {
                // 收到回應後解除註冊，並清掉這台裝置的待回呼 key
                override fun onReceive(c: Context, i: Intent) {
                    runCatching { c.unregisterReceiver(this) }
                    pendingPermReqs.remove(key)
                }
            },
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // This is issued only after the receiver is registered, so the reply cannot arrive before
        // anything is listening.
        usb.requestPermission(device, pi)
    }

    @PluginMethod
    fun probeSunmi(call: PluginCall) {
        // 在背景 thread 查詢內建出單機狀態
        pool.execute {
            val pr = P1SunmiPrinterCore.probe(context)
            call.resolve(
                JSObject()
                    .put("ok", true)
                    .put("available", pr.available)
                    .put("model", pr.model)
                    .put("paperMm", pr.paperMm)
                    .put("stateCode", pr.stateCode)
                    .put("status", pr.stateText)
                    .put("error", pr.error ?: ""),
            )
        }
    }

    // sunmiFail：error 以 "RETRY:" 開頭時去掉前綴並標 retryable:true；其他狀況原樣回傳
    private fun sunmiFail(call: PluginCall, err: String?) {
        val raw = err ?: "內建出單機列印失敗"
        // For example, "RETRY:out of paper" resolves with error "out of paper" and retryable true.
        val retryable = raw.startsWith("RETRY:")
        val obj = JSObject().put("ok", false)
            .put("error", if (retryable) raw.removePrefix("RETRY:") else raw)
        if (retryable) obj.put("retryable", true)
        call.resolve(obj)
    }

    private fun usbFail(call: PluginCall, err: String?) {
        val obj = JSObject().put("ok", false).put("error", humanUsbError(err))
        // NEEDS_PERMISSION 代表授權後可再試
        if (err == "NEEDS_PERMISSION") obj.put("retryable", true)
        call.resolve(obj)
    }

    /**
     * Only NEEDS_PERMISSION is translated; any other code is shown as is, and null becomes a
     * generic USB failure message.
     */
    private fun humanUsbError(err: String?): String = when (err) {
        "NEEDS_PERMISSION" -> "需要 USB 使用權限——畫面會跳出授權視窗,請勾「一律允許」後再印一次"
        else -> err ?: "USB 列印失敗"
    }

    private fun usbMode(call: PluginCall): Boolean = call.getString("mode") == "usb"
    private fun sunmiMode(call: PluginCall): Boolean = call.getString("mode") == "sunmi"
    private fun usbManager(): UsbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * For example, 70000 becomes 65535 and -1 becomes 0, which keeps each id inside the 16 bits
     * that permKey reserves for it.
     */
    private fun usbId(call: PluginCall, key: String): Int? =
        call.getInt(key)?.coerceIn(0, 0xffff)

    /**
     * For example, null becomes 8000, 500 becomes 1000 and 120000 becomes 60000.
     */
    private fun clampTimeout(raw: Int?): Int =
        (raw ?: DEFAULT_TIMEOUT_MS).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)

    /**
     * Every shown caller passes false, so this is used only to report errors.
     */
    private fun ok(call: PluginCall, v: Boolean, err: String) {
        call.resolve(JSObject().put("ok", v).put("error", err))
    }

    /**
     * The vendor id fills the bits above 16 and the product id the low 16. For example, vid 0x0483
     * and pid 0x5740 give 0x04835740, so distinct pairs never collide.
     */
    private fun permKey(vid: Int, pid: Int): Long =
        (vid.toLong() shl 16) or pid.toLong()

    companion object {
        // The same string is used for the PendingIntent and the receiver's IntentFilter; the two
        // must stay equal for the reply to be delivered.
        private const val ACTION_USB_PERMISSION = "com.belrotix.rfidpos.P1_USB_PERMISSION"
        private const val DEFAULT_FLUSH_MS = 300
        private const val DEFAULT_TIMEOUT_MS = 8000
        private const val MAX_FLUSH_MS = 5000

        // 超過這個大小的列印資料直接拒送
        private const val MAX_PAYLOAD_BYTES = 2 * 1024 * 1024
        private const val MAX_TIMEOUT_MS = 60000
        private const val MIN_TIMEOUT_MS = 1000
    }
}
