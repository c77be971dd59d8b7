package com.belrotix.rfidpos

import android.content.Context
import com.belrotix.rfidbridge.protocol.Cf603Protocol
import com.belrotix.rfidpos.standin.Cf603ReaderStandIn
import com.belrotix.rfidpos.standin.ShadowStandInUsbManager
import com.belrotix.rfidpos.standin.StoreCloudStandIn
import com.getcapacitor.JSObject
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** RfidBridge's jobs through MainActivity's bridge, with the reader and cloud stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RfidBridgePluginTest {
    private lateinit var host: AppHost
    private lateinit var cloud: StoreCloudStandIn
    /**
     * The two EPCs differ only in the last digit.
     */
    private val tagA = "E28011700000020A1B2C3D4E"
    private val tagB = "E28011700000020A1B2C3D4F"

    @Before
    fun start() {
        host = AppHost()
        cloud = StoreCloudStandIn("S1", "tok", "ptok")
    }

    @After
    fun end() {
        host.close()
        cloud.close()
    }

    private fun call(method: String, args: String = "{}") = host.callAndWait("RfidBridge", method, JSObject(args))

    /**
     * Base start args for this test's cloud; extra is raw JSON members appended inside the object.
     */
    private fun args(extra: String = "") = """{"cloudUrl":"${cloud.url}","storeId":"S1","token":"tok"$extra}"""

    /**
     * Attaches a reader with permission, starts the plugin and waits until the service reports its
     * port open.
     */
    private fun readerRunning(extra: String = ""): Cf603ReaderStandIn {
        host.attachUsb("reader", 0x1A86, 0x7523, 0xFF, "CF-603", true, "reader")
        assertTrue(call("start", args(extra)).getBoolean("ok"))
        assertTrue(host.pumpUntil(3000) { RfidBridgeService.stPortOpen })
        return host.standIn("reader") as Cf603ReaderStandIn
    }

    /**
     * Keys of the last cloud post, that is the EPCs pushed then; null before any post.
     */
    private fun latestSet() = cloud.readPosts.lastOrNull()?.keys

    @Test
    fun startNeedsAReaderAndItsPermissionThenRunsTheService() {
        assertFalse(call("status").getBoolean("deviceFound"))
        assertEquals("沒有偵測到讀取器,請確認 USB 線已插好", call("start", args()).getString("error"))
        host.attachUsb("reader", 0x1A86, 0x7523, 0xFF, "CF-603", false, "reader")
        // For a reader without permission, start asks once and returns NEEDS_PERMISSION without
        // starting the service.
        assertEquals("NEEDS_PERMISSION", call("start", args()).getString("error"))
        assertEquals(1, ShadowStandInUsbManager.requests.size)
        assertNull(host.service)
        host.grant("reader")
        assertTrue(call("start", args()).getBoolean("ok"))
        assertNotNull(host.service)
        assertTrue(host.pumpUntil(3000) { RfidBridgeService.stPortOpen })
        val status = call("status")
        assertEquals(listOf(true, true, true, true), listOf("running", "deviceFound", "hasPermission", "portOpen").map { status.getBoolean(it) })
        assertEquals("已連線,感應中", status.getString("note"))
    }

    @Test
    fun serviceWithoutStoreIdOrTokenStopsItself() {
        host.attachUsb("reader", 0x1A86, 0x7523, 0xFF, "CF-603", true, "reader")
        // With an empty storeId, start still answers ok, but the service stops itself within 100
        // ms.
        assertTrue(call("start", """{"cloudUrl":"${cloud.url}","storeId":"","token":"tok"}""").getBoolean("ok"))
        host.pump(100)
        assertNull(host.service)
        assertFalse(call("status").getBoolean("running"))
    }

    @Test
    fun stopEndsTheServiceStopsInventoryAndClearsTheSettings() {
        val reader = readerRunning()
        assertTrue(call("stop").getBoolean("ok"))
        assertNull(host.service)
        // The last command sent to the reader is the stop command.
        assertEquals(Cf603Protocol.CMD_STOP, reader.commands.last())
        // stop clears every saved setting.
        assertTrue(host.app.getSharedPreferences("rfid_bridge_config", Context.MODE_PRIVATE).all.isEmpty())
        val status = call("status")
        assertFalse(status.getBoolean("running"))
        assertFalse(status.getBoolean("portOpen"))
    }

    @Test
    fun eachReadReachesTheListenersWithItsRssi() {
        val events = CopyOnWriteArrayList<JSObject>()
        host.call("RfidBridge", "addListener", JSObject().put("eventName", "epc")) { events.add(it) }
        val reader = readerRunning()
        reader.setTags(listOf(tagA), -52.5)
        // At least two events arrive, since a tag still in the field keeps producing reads.
        assertTrue(host.pumpUntil(3000) { events.size >= 2 })
        assertEquals(tagA, events[0].getString("epc"))
        assertEquals(-52.5, events[0].getDouble("rssi"), 0.0)
    }

    @Test
    fun readerLinkDropsUnseenTagsAndComesBackAfterAnUnplug() {
        val reader = readerRunning()
        reader.setTags(listOf(tagA, tagB), -50.0)
        assertTrue(host.pumpUntil(3000) { latestSet() == setOf(tagA, tagB) })
        reader.setTags(listOf(tagA), -50.0)
        // 1500 ms after tagB leaves, it is still inside the 2 s TTL, so the pushed set still holds
        // it.
        host.pump(1500)
        assertEquals(setOf(tagA, tagB), latestSet())
        assertTrue(host.pumpUntil(2000) { latestSet() == setOf(tagA) })

        // Once unplugged, the port closes; after 3.5 s the note points at the cable and power.
        host.plug("reader", false)
        assertTrue(host.pumpUntil(1000) { !RfidBridgeService.stPortOpen })
        host.pump(3500)
        assertEquals("找不到讀取器(檢查 USB 線與供電)", call("status").getString("note"))
        host.plug("reader", true)
        assertTrue(host.pumpUntil(3500) { RfidBridgeService.stPortOpen })
        val tags = RfidBridgeService.stTagsRx
        assertTrue(host.pumpUntil(2000) { RfidBridgeService.stTagsRx > tags })
        // After the reader is plugged back, the port reopens and inventory start is sent a second
        // time.
        assertEquals(2, reader.commands.count { it == Cf603Protocol.CMD_INVENTORY })
    }

    @Test
    fun aSilentReaderGetsInventoryStartAgainAfter15Seconds() {
        val reader = readerRunning()
        // After 14 s with no reads, only the first inventory start has gone out; the second must
        // follow within the next 7 s.
        host.pump(14_000)
        assertEquals(1, reader.commands.count { it == Cf603Protocol.CMD_INVENTORY })
        assertTrue(host.pumpUntil(7000) { reader.commands.count { it == Cf603Protocol.CMD_INVENTORY } == 2 })
    }

    @Test
    fun cloudGetsEachChangedSetAnEmptyOneTooAndAWrongTokenShows401() {
        val reader = readerRunning()
        reader.setTags(listOf(tagA), -50.0)
        assertTrue(host.pumpUntil(2000) { latestSet() == setOf(tagA) })
        reader.setTags(emptyList(), -50.0)
        // An empty set is pushed too, not skipped.
        assertTrue(host.pumpUntil(3500) { latestSet() == emptySet<String>() })
        assertEquals(200, call("status").getInt("lastPushCode"))

        // Calling start on a running service applies new settings; with the wrong token, the next
        // push gets 401.
        assertTrue(call("start", """{"cloudUrl":"${cloud.url}","storeId":"S1","token":"wrong"}""").getBoolean("ok"))
        reader.setTags(listOf(tagB), -50.0)
        assertTrue(host.pumpUntil(2000) { call("status").getInt("lastPushCode") == 401 })
    }

    @Test
    fun pushesWaitPushIntervalMsAfterTheLastAndResendTheSet() {
        val reader = readerRunning(""","pushIntervalMs":3000""")
        reader.setTags(listOf(tagA), -50.0)
        assertTrue(host.pumpUntil(2000) { latestSet() == setOf(tagA) })
        val posts = cloud.readPosts.size
        host.pump(2200)
        // Posts counted over 2200 ms with the set unchanged.
        assertTrue("a set in the field is resent every 700 ms", cloud.readPosts.size - posts in 2..4)
        // The emptied set comes after the 2 s TTL, under 700 ms after the last resend: it must wait
        // until 3000 ms after that push.
        reader.setTags(emptyList(), -50.0)
        host.pump(3200)
        assertEquals(setOf(tagA), latestSet())
        assertTrue(host.pumpUntil(3500) { latestSet() == emptySet<String>() })
        val empty = cloud.readPosts.size
        host.pump(3000)
        assertTrue("an empty set is resent every 4 s", cloud.readPosts.size - empty <= 1)
    }

    @Test
    fun pushesGoInBatchesOf200() {
        val reader = readerRunning()
        // 250 distinct EPCs: E2000000 followed by an 8-digit hex count.
        reader.setTags((1..250).map { "E2000000%08X".format(it) }, -50.0)
        assertTrue(host.pumpUntil(5000) { cloud.readPosts.any { it.size == 50 } })
        val i = cloud.readPosts.indexOfFirst { it.size == 50 }
        // A full batch of 200 comes right before the batch of 50, so 250 tags go out as 200 then
        // 50.
        assertEquals(200, cloud.readPosts[i - 1].size)
    }

    @Test
    fun printRelayPrintsEachJobWholeAndAcksIt() {
        val payload = ByteArray(3000) { (it % 251).toByte() }
        cloud.queue(StoreCloudStandIn.Job("j1", "A001", payload))
        // The print relay needs p1Host, p1Port and printBridgeToken; the job is queued before the
        // service starts.
        readerRunning(""","p1Host":"127.0.0.1","p1Port":${host.tcpPrinter.port},"printBridgeToken":"ptok"""")
        assertTrue(host.pumpUntil(5000) { cloud.acks.isNotEmpty() })
        assertArrayEquals(payload, host.tcpPrinter.connections.single())
        assertEquals(listOf("j1", "claim-j1", true), cloud.acks[0].let { listOf(it["jobId"], it["claimToken"], it["ok"]) })
    }

    @Test
    fun aJobWhosePrinterCannotBeReachedIsAckedWithTheErrorCutTo200() {
        cloud.queue(StoreCloudStandIn.Job("j1", "A001", byteArrayOf(1)))
        // A 250-character host cannot be resolved. Its message repeats the host, so it runs past
        // 200 characters and is cut to exactly 200.
        readerRunning(""","p1Host":"${"h".repeat(250)}","printBridgeToken":"ptok"""")
        assertTrue(host.pumpUntil(5000) { cloud.acks.isNotEmpty() })
        assertFalse(cloud.acks[0].getBoolean("ok"))
        assertEquals(200, cloud.acks[0].getString("error").length)
        assertTrue(cloud.acks[0].getString("error").startsWith("找不到出單機"))
    }

    @Test
    fun noPollWithoutAPrinterHostOrAToken() {
        cloud.queue(StoreCloudStandIn.Job("j1", "A001", byteArrayOf(1)))
        readerRunning(""","printBridgeToken":"ptok"""")
        host.pump(2000)
        assertTrue(call("stop").getBoolean("ok"))
        readerRunning(""","p1Host":"127.0.0.1","p1Port":${host.tcpPrinter.port}""")
        host.pump(2000)
        assertTrue(cloud.acks.isEmpty())
        assertTrue(host.tcpPrinter.connections.isEmpty())
    }
}
