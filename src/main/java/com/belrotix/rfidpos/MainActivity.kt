/*
 * Starts the Capacitor web app and registers the app's RfidBridge and P1Printer plugins before
 * super.onCreate builds the bridge that loads them.
 */
package com.belrotix.rfidpos

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** 啟動畫面:向 Capacitor 註冊本 App 自帶的兩個外掛。 */
class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(RfidBridgePlugin::class.java)
    registerPlugin(P1PrinterPlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
