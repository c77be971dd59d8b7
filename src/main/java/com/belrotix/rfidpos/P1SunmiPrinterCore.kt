/*
 * Drives the built-in Sunmi receipt printer through its bound AIDL service, for both manual POS
 * printing and the print agent. service binds once, keeps the binder in svc, and blocks callers
 * until the connection callback fills it or the wait runs out. probe and sendAndAwait both get the
 * service this way, read the printer state code and turn it into text with stateText; sendAndAwait
 * can also send raw bytes. svc and binding are shared across threads under bindLock, and a failed
 * send clears svc so the next call binds again.
 */
package com.belrotix.rfidpos

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import woyou.aidlservice.jiuiv5.ICallback
import woyou.aidlservice.jiuiv5.IWoyouService

/**
 * 商米內建出單機驅動,供 POS 手動送印與列印代理共用。
 * 僅 Sunmi 內建機(服務 woyou.aidlservice.jiuiv5.IWoyouService)可用。
 */
object P1SunmiPrinterCore {

  private const val PKG = "woyou.aidlservice.jiuiv5"
  private const val ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
  /**
   * Longest time in milliseconds that service waits for onServiceConnected before it gives up and
   * returns null.
   */
  private const val BIND_WAIT_MS = 6000L

  private val bindLock = Object()
  @Volatile private var svc: IWoyouService? = null
  /**
   * True while a bindService request is pending, so callers that arrive at the same time wait on
   * that bind instead of starting another one; it is cleared on connection or when bindService
   * fails.
   */
  @Volatile private var binding = false

  private val conn = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      // notifyAll wakes every thread blocked in service so they see the new svc at once instead of
      // waiting out their 200 ms slice.
      synchronized(bindLock) { svc = IWoyouService.Stub.asInterface(binder); binding = false; bindLock.notifyAll() }
    }
    override fun onServiceDisconnected(name: ComponentName?) {
      // With svc cleared, the next service call binds again instead of using a dead binder.
      synchronized(bindLock) { svc = null }
    }
  }

  /** 確保已綁定商米列印服務(等連線就緒或逾時)。 */
  private fun service(ctx: Context): IWoyouService? {
    synchronized(bindLock) {
      if (svc != null) return svc
      if (!binding) {
        binding = true
        val i = Intent().setAction(ACTION).setPackage(PKG)
        // An exception from bindService counts the same as bindService returning false, and both
        // clear binding.
        val ok = try { ctx.bindService(i, conn, Context.BIND_AUTO_CREATE) } catch (_: Exception) { false }
        if (!ok) { binding = false; return null }
      }
    }
    // The wait runs in 200 ms slices with the lock released between them. After 6000 ms without a
    // connection this returns null. An interrupt ends the wait at once and stays set for the caller.
    val deadline = System.currentTimeMillis() + BIND_WAIT_MS
    while (svc == null && System.currentTimeMillis() < deadline) {
      synchronized(bindLock) { if (svc == null) try { bindLock.wait(200) } catch (_: InterruptedException) { Thread.currentThread().interrupt(); return svc } }
    }
    return svc
  }

  /**
   * Result of probe: available is false when the service does not bind or the state is 505;
   * paperMm is 58 or 80, or 0 if reading the paper type throws; stateCode is 0 if the state read
   * throws.
   */
  data class Probe(val available: Boolean, val model: String, val paperMm: Int, val stateCode: Int, val stateText: String, val error: String?)

  /**
   * Maps an updatePrinterState code to text for the user; any unmapped code, including 0, falls to
   * the else branch with the number inside the text.
   */
  fun stateText(code: Int): String = when (code) {
    1 -> "正常"; 2 -> "準備中"; 3 -> "通信異常"; 4 -> "沒紙了"; 5 -> "過熱,等一下再印"
    6 -> "紙艙蓋沒關好"; 7 -> "切刀卡住"; 8 -> "切刀已復位"; 9 -> "偵測不到黑標紙"
    505 -> "這台沒有內建出單機"; 507 -> "印表機韌體更新失敗"
    else -> "未知狀態($code)"
  }

  /**
   * Model, paper and state are each read in their own runCatching, so one failing remote call does
   * not lose the other values.
   */
  fun probe(ctx: Context): Probe {
    val s = service(ctx) ?: return Probe(false, "", 0, 0, "",
      "連不上商米印表機服務(可能不是商米機型,或系統沒有內建出單機服務)")
    val model = runCatching { s.printerModal ?: "" }.getOrDefault("")
    // A getPrinterPaper result of 1 means 58 mm, and any other value is taken as 80 mm.
    val w = runCatching { if (s.getPrinterPaper() == 1) 58 else 80 }.getOrDefault(0)
    val code = runCatching { s.updatePrinterState() }.getOrDefault(0)
    if (code == 505) return Probe(false, model, w, code, stateText(code), "這台偵測不到內建出單機")
    // Code 0, which is also what a failed state read gives, reports the printer as available with
    // empty state text.
    return Probe(true, model, w, code, if (code == 0) "" else stateText(code), null)
  }

  /** 
   * 雙用途:列印代理送 ESC/POS 原始資料;payload 為 null 或空時只做狀態檢查。
   * @return Outcome(是否已送出, 已送出位元組數, 錯誤文字)
   */
  fun sendAndAwait(ctx: Context, payload: ByteArray?): P1PrinterCore.Outcome {
    val s = service(ctx) ?: return P1PrinterCore.Outcome(false, null,
      "連不上商米內建出單機服務(這台可能不是商米機型,或系統印表機服務沒安裝)")
    // The state is read fresh on every call; a throw gives 0, which passes the printable check
    // below.
    val code = runCatching { s.updatePrinterState() }.getOrDefault(0)
    if (code == 505) return P1PrinterCore.Outcome(false, null, "這台偵測不到內建出單機")
    // 0/1/8 可列印;其餘狀態中瞬態者加 RETRY: 前綴讓列印代理下輪重試。
    if (code != 0 && code != 1 && code != 8) {
      val t = stateText(code)
      // For example, code 4 returns "RETRY:" plus its text, while code 9 returns only the text
      // with no retry prefix.
      return P1PrinterCore.Outcome(false, null, if (isTransient(code)) "RETRY:$t" else t)
    }
    if (payload == null || payload.isEmpty()) return P1PrinterCore.Outcome(true, 0, null) // 只做狀態檢查
    return try {
      // The callback ignores every result, so success here only means the binder call returned
      // without throwing.
      s.sendRAWData(payload, noopCallback)
      P1PrinterCore.Outcome(true, payload.size, null)
    } catch (e: Exception) {
      // binder 失效 → 清掉快取讓下一次重綁,本次標 RETRY 下輪重試
      synchronized(bindLock) { svc = null }
      P1PrinterCore.Outcome(false, null, "RETRY:內建出單機送印失敗(${e.message ?: "服務忙碌"})")
    }
  }

  /** 瞬態狀態(準備中/通信/沒紙/過熱/紙艙蓋/切刀卡住)→ 列印代理走 RETRY 下輪重試。 */
  private fun isTransient(code: Int): Boolean = code == 2 || code == 3 || code == 4 || code == 5 || code == 6 || code == 7

  /**
   * Callback for sendRAWData whose methods all do nothing; this one instance is used for every
   * send.
   */
  private val noopCallback = object : ICallback.Stub() {
    override fun onRunResult(isSuccess: Boolean) {}
    override fun onReturnString(value: String?) {}
    override fun onRaiseException(code: Int, msg: String?) {}
    override fun onPrintResult(code: Int, msg: String?) {}
  }
}
