/*
 * Opens one raw TCP connection per call to the receipt printer, writes the whole payload, and
 * keeps the line open for the flush delay. It reports the result as an Outcome instead of
 * throwing. Each failure kind maps to its own message for store staff.
 */
package com.belrotix.rfidpos

import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * P1 出單機 Raw TCP(預設 9100)送件,供 POS 手動送印與列印代理共用。
 * payload 為 null 或空時只測試連線,不送任何位元組。
 */
object P1PrinterCore {

  /** 送件結果:是否已送出、已送出位元組數、錯誤文字(給店員看的中文)。 */
  data class Outcome(val ok: Boolean, val bytes: Int?, val error: String?)

  /**
   * 在 timeoutMs 內連上 host:port(同時作為讀寫逾時),整包寫出後等 flushMs 再關線,
   * 讓出單機收完最後的位元組。
   */
  fun sendAndAwait(host: String, port: Int, payload: ByteArray?, timeoutMs: Int, flushMs: Int): Outcome =
    try {
      Socket().use { s ->
        s.connect(InetSocketAddress(host, port), timeoutMs)
        s.soTimeout = timeoutMs
        // An absent or empty payload only checks that the printer accepts a connection; nothing is
        // written.
        if (payload != null && payload.isNotEmpty()) {
          s.getOutputStream().apply { write(payload); flush() }
        }
        // The sleep runs inside use, so the socket closes only after the delay; a flushMs of 0 or
        // less closes it at once.
        if (flushMs > 0) Thread.sleep(flushMs.toLong())
      }
      /**
       * bytes is null when payload was null, and 0 when it was empty.
       */
      Outcome(true, payload?.size, null)
    } catch (e: UnknownHostException) {
      // The specific socket exceptions must come before the Exception catch, since the first
      // matching catch wins. A connect that runs past timeoutMs arrives as SocketTimeoutException.
      Outcome(false, null, "找不到出單機 $host,請確認 IP 有沒有打錯")
    } catch (e: ConnectException) {
      Outcome(false, null, "出單機拒絕連線($host:$port),請確認出單機電源已開啟、埠號正確")
    } catch (e: SocketTimeoutException) {
      Outcome(false, null, "連線出單機逾時($host:$port),請確認出單機電源已開啟,而且裝置與出單機接在同一個 Wi-Fi")
    } catch (e: Exception) {
      // Anything else lands here, an interrupted sleep included; a null message reads as 未知錯誤.
      Outcome(false, null, "出單機連線失敗:${e.message ?: "未知錯誤"}")
    }
}
