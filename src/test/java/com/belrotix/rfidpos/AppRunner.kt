package com.belrotix.rfidpos

import com.belrotix.rfidpos.standin.Cf603ReaderStandIn
import com.belrotix.rfidpos.standin.StoreCloudStandIn
import com.belrotix.rfidpos.standin.SunmiPrinterStandIn
import com.belrotix.rfidpos.standin.TcpPrinterStandIn
import com.belrotix.rfidpos.standin.UsbPrinterStandIn
import com.getcapacitor.JSObject
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command: plays the web page on the app under Robolectric.
 * mvn -q test -Dtest=AppRunner -Dcalls=FILE, one JSON object a line; README lists the forms.
 */
@RunWith(RobolectricTestRunner::class)
class AppRunner {
    /**
     * Set by a cloud line; a later cloud line closes it and starts a new one.
     */
    private var cloud: StoreCloudStandIn? = null
    /** The TCP printer as switched on at each "printer" line, all on the first one's port. */
    private val printers = ArrayList<TcpPrinterStandIn>()

    @Test
    fun run() {
        val file = File(System.getProperty("calls") ?: error("give the calls file: -Dcalls=FILE"))
        // System log lines from the host are printed indented with [系統].
        AppHost { println("   [系統] $it") }.use { host ->
            printers.add(host.tcpPrinter)
            // Lists only the plugins the bridge actually loaded.
            println("App 已啟動: 外掛 ${listOf("RfidBridge", "P1Printer").filter { host.activity.bridge.getPlugin(it) != null }}")
            println("TCP 出單機 127.0.0.1:${host.tcpPrinter.port}")
            for (raw in file.readLines()) {
                val text = raw.trim()
                if (text.isEmpty() || text.startsWith("#")) continue
                // {{cloudUrl}} becomes the current cloud's URL, or empty text before any cloud
                // line. {{printerPort}} is always the first printer's port, which later printers
                // reuse.
                val line = JSONObject(text.replace("{{printerPort}}", "${host.tcpPrinter.port}").replace("{{cloudUrl}}", cloud?.url ?: ""))
                println("> $line")
                step(host, line)
            }
            report(host)
            cloud?.close()
            printers.last().close()
        }
    }

    private fun step(host: AppHost, line: JSONObject) {
        // Branch order decides a line with several keys: call wins over listen, listen over wait,
        // and so on; an unknown line is only reported.
        when {
            line.has("call") -> {
                // limit = 2 splits at the first dot only, so RfidBridge.start gives plugin
                // RfidBridge and method start.
                val (plugin, method) = line.getString("call").split(".", limit = 2)
                val args = JSObject(line.optJSONObject("args")?.toString() ?: "{}")
                // Blocks, pumping, until the answer comes or 20 s pass.
                println("< ${line.getString("call")} ${host.callAndWait(plugin, method, args)}")
            }
            line.has("listen") -> {
                val (plugin, event) = line.getString("listen").split(".", limit = 2)
                // Every event is printed as it comes, for the rest of the run.
                host.call(plugin, "addListener", JSObject().put("eventName", event)) { println("event $plugin.$event $it") }
            }
            line.has("wait") -> host.pump(line.getLong("wait"))
            line.has("usb") -> line.getJSONObject("usb").run {
                // product defaults to the name, permission to false, and role to empty, which
                // makes a bare device.
                host.attachUsb(getString("name"), getInt("vendorId"), getInt("productId"), getInt("class"),
                    optString("product", getString("name")), optBoolean("permission"), optString("role"))
            }
            line.has("grant") -> host.grant(line.getString("grant"))
            line.has("unplug") -> host.plug(line.getString("unplug"), false)
            line.has("plug") -> host.plug(line.getString("plug"), true)
            line.has("tags") -> {
                val tags = line.getJSONArray("tags").let { a -> (0 until a.length()).map { a.getString(it) } }
                host.devices.keys.mapNotNull { host.standIn(it) as? Cf603ReaderStandIn }
                    .forEach { it.setTags(tags, line.optDouble("rssi", -55.0)) }
            }
            line.has("sunmi") -> line.getJSONObject("sunmi").run {
                host.setSunmi((host.sunmi ?: SunmiPrinterStandIn()).also {
                    it.model = optString("model", it.model); it.paper = optInt("paper", it.paper); it.state = optInt("state", it.state)
                })
            }
            line.has("cloud") -> line.getJSONObject("cloud").run {
                cloud?.close()
                cloud = StoreCloudStandIn(getString("storeId"), getString("token"), getString("printToken"))
                println("雲端 ${cloud!!.url}")
            }
            line.has("job") -> line.getJSONObject("job").run {
                // Without payloadBase64, the text is queued as its UTF-8 bytes.
                val payload = if (has("payloadBase64")) Base64.getDecoder().decode(getString("payloadBase64")) else getString("text").toByteArray()
                (cloud ?: error("a cloud line must come first")).queue(StoreCloudStandIn.Job(getString("id"), optString("orderNo", getString("id")), payload))
            }
            line.has("printer") -> {
                // The current printer is always closed; only on opens a new one on the same port,
                // so the address the app was given stays valid.
                printers.last().close()
                if (line.getString("printer") == "on") printers.add(TcpPrinterStandIn(host.tcpPrinter.port))
            }
            else -> println("? 不認得這行")
        }
    }

    private fun report(host: AppHost) {
        println("== TCP 出單機收到")
        // Empty connections, such as those from connection tests, are left out.
        printers.flatMap { it.connections }.filter { it.isNotEmpty() }.forEach { show(it) }
        for ((name, device) in host.devices) {
            val s = host.standIn(name)
            if (s is UsbPrinterStandIn) { println("== USB 出單機 $name 收到"); show(s.received()) }
            // Reader commands print as 4-digit hex, so 1 shows as 0x0001.
            if (s is Cf603ReaderStandIn) println("== 讀取器 $name 收到指令 ${s.commands.map { "0x%04X".format(it) }} (${device.deviceName})")
        }
        host.sunmi?.let { println("== 商米內建出單機收到"); show(it.received()) }
        cloud?.let { c ->
            println("== 雲端收到 ${c.readPosts.size} 次上傳(連續相同的一組只列一次)")
            // A set equal to the one before it is skipped, so [A], [A], [] prints [A] then [].
            c.readPosts.filterIndexed { i, set -> i == 0 || set != c.readPosts[i - 1] }.forEach { println("   $it") }
            c.acks.forEach { println("   ack $it") }
        }
    }

    private fun show(bytes: ByteArray) {
        println("   hex:  ${bytes.joinToString(" ") { "%02x".format(it) }}")
        // Characters below space show as dots, so ESC prints as '.'.
        println("   text: ${String(bytes, Charsets.UTF_8).map { if (it < ' ') '.' else it }.joinToString("")}")
    }
}
