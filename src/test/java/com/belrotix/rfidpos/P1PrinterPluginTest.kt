package com.belrotix.rfidpos

import com.belrotix.rfidpos.standin.ShadowStandInUsbManager
import com.belrotix.rfidpos.standin.SunmiPrinterStandIn
import com.belrotix.rfidpos.standin.UsbPrinterStandIn
import com.getcapacitor.JSObject
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app start and P1Printer's jobs, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner::class)
class P1PrinterPluginTest {
    private lateinit var host: AppHost

    @Before
    fun start() {
        // The listener is static, so it is cleared first; the app start test then shows that
        // startup sets it again.
        RfidBridgeService.listener = null
        host = AppHost()
    }

    @After
    fun end() = host.close()

    private fun call(method: String, args: String = "{}", timeoutMs: Long = 20_000) =
        host.callAndWait("P1Printer", method, JSObject(args), timeoutMs)

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * Host and port of this test's TCP printer, as JSON members to splice into args.
     */
    private val tcp get() = """"host":"127.0.0.1","port":${host.tcpPrinter.port}"""

    @Test
    fun appStartRegistersAndLoadsBothPlugins() {
        assertNotNull(host.activity.bridge.getPlugin("P1Printer"))
        assertNotNull(host.activity.bridge.getPlugin("RfidBridge"))
        assertNotNull(RfidBridgeService.listener)
    }

    @Test
    fun tcpTestsTheConnectionAndPrintsTheBytesWhole() {
        assertTrue(call("testConnection", "{$tcp}").getBoolean("ok"))
        val payload = ByteArray(50_000) { (it % 253).toByte() }
        assertEquals(payload.size, call("printBase64", """{$tcp,"data":"${b64(payload)}"}""").getInt("bytes"))
        host.pumpUntil(2000) { host.tcpPrinter.connections.size == 2 }
        assertArrayEquals(payload, host.tcpPrinter.connections.single { it.isNotEmpty() })
    }

    @Test
    fun printBase64ChecksItsInput() {
        // Each of these fails before any connection: bad Base64, no data, a payload of 2 MB plus
        // one byte, and no host.
        assertEquals("列印資料格式錯誤,請重新送出這張單", call("printBase64", """{$tcp,"data":"a"}""").getString("error"))
        assertEquals("列印資料是空的,沒有東西可以印", call("printBase64", "{$tcp}").getString("error"))
        // 2 097 153 bytes show as 2048 KB, the size divided by 1024 with the remainder dropped.
        val big = call("printBase64", """{$tcp,"data":"${b64(ByteArray(2 * 1024 * 1024 + 1))}"}""")
        assertTrue(big.getString("error").startsWith("列印資料異常地大(2048 KB)"))
        assertEquals("沒有設定出單機 IP,請到後台把出單機的 IP 填上", call("printBase64", """{"data":"G0A="}""").getString("error"))
        // testConnection has its own shorter message for a missing host.
        assertEquals("沒有設定出單機 IP", call("testConnection").getString("error"))
        assertTrue(host.tcpPrinter.connections.isEmpty())
    }

    @Test
    fun flushIsCappedAtFiveSeconds() {
        // flushMs 600000 must be cut to about 5 s: the call takes at least 4500 ms by this clock,
        // and an uncapped wait would overrun the 15 s limit.
        val started = System.currentTimeMillis() // Robolectric's clock, which the host keeps in step
        assertTrue(call("printBase64", """{$tcp,"data":"G0A=","flushMs":600000}""", 15_000).getBoolean("ok"))
        assertTrue(System.currentTimeMillis() - started >= 4500)
    }

    @Test
    fun usbAsksForPermissionThenPrintsTheBytesWhole() {
        // Interface class 7 is the USB printer class; the device starts without permission.
        host.attachUsb("p1", 0x0483, 0x5720, 7, "P1", false, "printer")
        val denied = call("printBase64", """{"mode":"usb","data":"G0A="}""")
        // The first print asks for permission and is marked retryable, so the page can send it
        // again once the user allows.
        assertTrue(denied.getString("error").startsWith("需要 USB 使用權限"))
        assertTrue(denied.getBoolean("retryable"))
        assertEquals(1, ShadowStandInUsbManager.requests.size)
        host.grant("p1")
        assertTrue(call("testConnection", """{"mode":"usb"}""").getBoolean("ok"))
        val payload = ByteArray(40_000) { (it % 251).toByte() }
        assertEquals(payload.size, call("printBase64", """{"mode":"usb","data":"${b64(payload)}"}""").getInt("bytes"))
        assertArrayEquals(payload, (host.standIn("p1") as UsbPrinterStandIn).received())
    }

    @Test
    fun usbIdsAndTimeoutsAreClamped() {
        // The out-of-range ids in the call (70000 and -1) must still reach the only device,
        // attached as 0xFFFF and 0.
        host.attachUsb("p1", 0xFFFF, 0, 7, "P1", true, "printer")
        val printer = host.standIn("p1") as UsbPrinterStandIn
        // Timeouts: none given yields 8000, 200 is raised to 1000, and 90000 is cut to 60000.
        for ((timeout, want) in listOf("" to 8000, ""","timeoutMs":200""" to 1000, ""","timeoutMs":90000""" to 60000)) {
            assertTrue(call("printBase64", """{"mode":"usb","vendorId":70000,"productId":-1,"data":"G0A="$timeout}""").getBoolean("ok"))
            assertEquals(want, printer.timeouts.last())
        }
    }

    @Test
    fun listUsbPrintersPutsPrintersFirstAndAsksOnlyForThePrinter() {
        // A serial adapter without permission is listed but gets no permission request.
        host.attachUsb("serial", 0x1A86, 2, 0xFF, "CH340", false, "")
        host.attachUsb("p1", 0x0483, 4, 7, "P1", false, "printer")
        val printers = call("listUsbPrinters").getJSONArray("printers")
        // Printers come first, whatever the order in which devices were attached.
        assertEquals(listOf("4 printer false", "2 serial false"), (0 until printers.length()).map { printers.getJSONObject(it) }
            .map { "${it.getInt("productId")} ${it.getString("kind")} ${it.getBoolean("hasPermission")}" })
        assertEquals(listOf(4), ShadowStandInUsbManager.requests.map { it.first.productId })
    }

    @Test
    fun sunmiProbesAndPrintsAndMarksTransientStatesRetryable() {
        val absent = call("probeSunmi")
        assertFalse(absent.getBoolean("available"))
        assertTrue(absent.getString("error").startsWith("連不上商米印表機服務"))

        // paper 2 reads back as 80 mm, and state 1 as 正常.
        val sunmi = SunmiPrinterStandIn().apply { model = "T2s"; paper = 2; state = 1 }
        host.setSunmi(sunmi)
        val probe = call("probeSunmi")
        assertEquals(listOf(true, "T2s", 80, 1, "正常"), listOf(probe.getBoolean("available"), probe.getString("model"),
            probe.getInt("paperMm"), probe.getInt("stateCode"), probe.getString("status")))
        assertTrue(call("testConnection", """{"mode":"sunmi"}""").getBoolean("ok"))
        // bytes counts the decoded payload, the three bytes checked on the next line.
        assertEquals(3, call("printBase64", """{"mode":"sunmi","data":"G0BB"}""").getInt("bytes"))
        assertArrayEquals(byteArrayOf(0x1b, 0x40, 0x41), sunmi.received())

        // State 4 (no paper) is marked retryable; state 9 (no black mark) has no retryable key.
        sunmi.state = 4
        val noPaper = call("printBase64", """{"mode":"sunmi","data":"G0BB"}""")
        assertEquals("沒紙了", noPaper.getString("error"))
        assertTrue(noPaper.getBoolean("retryable"))
        sunmi.state = 9
        val blackMark = call("printBase64", """{"mode":"sunmi","data":"G0BB"}""")
        assertEquals("偵測不到黑標紙", blackMark.getString("error"))
        assertFalse(blackMark.has("retryable"))
    }
}
