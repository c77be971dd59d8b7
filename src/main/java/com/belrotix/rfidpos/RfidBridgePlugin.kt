/*
 * Exposes the USB RFID reader bridge to the Capacitor web layer as the RfidBridge plugin. start
 * finds the first USB serial device and asks for permission if needed. It then saves the
 * connection settings to shared preferences and starts RfidBridgeService in the foreground with
 * the same settings as extras. load forwards tag reads from the service to JavaScript as epc
 * events. status reports the service's counters along with a live USB check, and stop ends the
 * service and wipes the saved settings.
 */
package com.belrotix.rfidpos

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import androidx.core.content.ContextCompat
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

@CapacitorPlugin(name = "RfidBridge")
class RfidBridgePlugin : Plugin() {
  /**
   * Broadcast action used by both the permission PendingIntent and the receiver filter, so the two
   * must stay the same.
   */
  private val ACTION_USB_PERMISSION = "com.belrotix.rfidpos.USB_PERMISSION"

  override fun load() {
    // Each epc and rssi pair the service reports becomes an "epc" event for JavaScript listeners.
    RfidBridgeService.listener = { epc, rssi ->
      notifyListeners("epc", JSObject().put("epc", epc).put("rssi", rssi))
    }
  }

  @PluginMethod
  fun start(call: PluginCall) {
    val ctx = context
    val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    // Only the first driver found is used; if more than one reader is plugged in, the others are
    // ignored.
    val driver: UsbSerialDriver? = UsbSerialProber.getDefaultProber().findAllDrivers(usb).firstOrNull()
    val dev: UsbDevice? = driver?.device
    if (dev == null) { ok(call, false, "沒有偵測到讀取器,請確認 USB 線已插好"); return }
    if (!usb.hasPermission(dev)) {
      // Permission is asked for asynchronously; the call returns NEEDS_PERMISSION at once, so
      // JavaScript has to call start again after the user grants it.
      requestPermission(usb, dev)
      ok(call, false, "NEEDS_PERMISSION")
      return
    }
    // Options that are not given fall back to defaults; the print bridge values are also forced to
    // be non-null before they are stored.
    val cloudUrl = call.getString("cloudUrl", "https://pos-cloud.example")
    val storeId = call.getString("storeId", "")
    val token = call.getString("token", "")
    val p1Host = call.getString("p1Host", "") ?: ""
    val p1Port = call.getInt("p1Port", 9100) ?: 9100
    val printBridgeToken = call.getString("printBridgeToken", "") ?: ""
    val printPollMs = call.getInt("printPollMs", 1500) ?: 1500
    // apply writes in the background; stop clears this same preferences file.
    ctx.getSharedPreferences("rfid_bridge_config", Context.MODE_PRIVATE).edit()
      .putString("cloudUrl", cloudUrl).putString("storeId", storeId).putString("token", token)
      .putString("p1Host", p1Host).putInt("p1Port", p1Port)
      .putString("printBridgeToken", printBridgeToken).putInt("printPollMs", printPollMs).apply()
    // pushMs goes to the service only as an extra and is not saved in preferences.
    val intent = Intent(ctx, RfidBridgeService::class.java)
                       .putExtra("cloudUrl", cloudUrl).putExtra("storeId", storeId).putExtra("token", token)
                       .putExtra("pushMs", call.getInt("pushIntervalMs", 250) ?: 250)
                       .putExtra("p1Host", p1Host).putExtra("p1Port", p1Port)
                       .putExtra("printBridgeToken", printBridgeToken).putExtra("printPollMs", printPollMs)
    ContextCompat.startForegroundService(ctx, intent)
    // ok true here only means the foreground service start was requested, not that the reader port
    // opened.
    call.resolve(JSObject().put("ok", true))
  }

  @PluginMethod
  fun status(call: PluginCall) {
    val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val driver: UsbSerialDriver? = UsbSerialProber.getDefaultProber().findAllDrivers(usb).firstOrNull()
    val dev: UsbDevice? = driver?.device
    // Device presence and permission are checked live here, while the other fields are read from
    // RfidBridgeService as they stand.
    call.resolve(JSObject().put("ok", true)
            .put("running", RfidBridgeService.stRunning)
            .put("deviceFound", dev != null)
            .put("hasPermission", dev != null && usb.hasPermission(dev))
            .put("portOpen", RfidBridgeService.stPortOpen)
            .put("bytesRx", RfidBridgeService.stBytesRx)
            .put("framesRx", RfidBridgeService.stFramesRx)
            .put("tagsRx", RfidBridgeService.stTagsRx)
            .put("lastByteAt", RfidBridgeService.stLastByteAt)
            .put("lastPushAt", RfidBridgeService.stLastPushAt)
            .put("lastPushCode", RfidBridgeService.stLastPushCode)
            .put("note", RfidBridgeService.stNote))
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    context.stopService(Intent(context, RfidBridgeService::class.java))
    // Clearing the preferences also removes the saved token and print bridge settings.
    context.getSharedPreferences("rfid_bridge_config", Context.MODE_PRIVATE).edit().clear().apply()
    call.resolve(JSObject().put("ok", true))
  }

  private fun requestPermission(usb: UsbManager, dev: UsbDevice) {
    val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
    // The intent is limited to this package and the PendingIntent is immutable, so the permission
    // reply comes back only to this app.
    val pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    val recv = object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        // The receiver reads nothing from the broadcast; it only unregisters itself on the first
        // one it gets.
        try { c.unregisterReceiver(this) } catch (_: Throwable) {}
      }
    }
    // It is registered before requestPermission so the reply cannot arrive before anything is
    // listening; RECEIVER_NOT_EXPORTED keeps other apps from reaching it.
    ContextCompat.registerReceiver(
      context, recv, IntentFilter(ACTION_USB_PERMISSION),
      ContextCompat.RECEIVER_NOT_EXPORTED)
    usb.requestPermission(dev, pi)
  }

  /**
   * Resolves and never rejects, with the given ok flag and error text.
   */
  private fun ok(call: PluginCall, v: Boolean, err: String) =
    call.resolve(JSObject().put("ok", v).put("error", err))
}
