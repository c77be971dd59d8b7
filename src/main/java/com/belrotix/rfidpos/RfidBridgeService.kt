/*
 * Runs as a foreground service that opens the first USB serial reader it finds, starts inventory
 * and turns the incoming byte stream into tag reads. Bytes arrive on the serial I/O thread in
 * onNewData, where they are split into frames and tag reads and recorded in a presence tracker
 * under its own lock; each read that has an RSSI is also passed to the static listener on the main
 * thread. Three runnables on the main looper repeat on their own timers: pusher snapshots the
 * visible set and posts it to the cloud, watchdog resends the start command after a silence, and
 * an optional print poller fetches jobs, sends them to a local printer and acknowledges them. All
 * HTTP work runs on one single-thread executor, so pushes, polls and acks go out one at a time in
 * the order they were submitted. The companion's volatile fields expose counters and the latest
 * note for a status display.
 */
package com.belrotix.rfidpos

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import androidx.core.app.NotificationCompat
import com.belrotix.rfidbridge.protocol.Cf603Protocol
import com.belrotix.rfidbridge.protocol.TagPresence
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * 前景服務:USB 序列埠 → 解幀 → 存在性追蹤 →(1)本地 listener 即時轉發;
 * (2)每 100ms 快照可見 EPC 集合,集合有變時 POST 雲端,否則定期重送。
 */
class RfidBridgeService : Service(), SerialInputOutputManager.Listener {

    companion object {
        private const val CH_ID = "rfid_bridge"
        private const val NOTIF_ID = 1

        // 狀態面板
        @Volatile var stRunning = false
        @Volatile var stPortOpen = false
        @Volatile var stLastByteAt = 0L
        @Volatile var stBytesRx = 0L
        @Volatile var stFramesRx = 0L
        @Volatile var stTagsRx = 0L
        @Volatile var stLastPushAt = 0L
        @Volatile var stLastPushCode = 0
        @Volatile var stNote = ""

        /**
         * Lives in the companion, so it outlives any one service instance; it is only invoked from
         * main-thread posts made in onNewData, and only for reads whose RSSI is non-null.
         */
        var listener: ((epc: String, rssi: Double) -> Unit)? = null
    }

    private lateinit var cloudUrl: String
    private lateinit var storeId: String
    private lateinit var token: String
    private var port: UsbSerialPort? = null
    private var io: SerialInputOutputManager? = null
    /**
     * Unparsed tail bytes carried between onNewData calls; only the serial thread and attach touch
     * it.
     */
    private var rx = ByteArray(0)
    /**
     * Locked with synchronized(presence) both by the serial thread (report) and by the main thread
     * (sweep and snapshot).
     */
    private val presence = TagPresence(2000L)
    private val net: ExecutorService = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Main-thread state for pusher: the key is the sorted, comma-joined EPC list of the last
     * snapshot handed to the network thread.
     */
    private var lastPushedKey = ""
    private var lastPushAt = 0L
    private var lastByteAt = 0L
    /**
     * Keeps repeated onStartCommand calls from attaching twice or starting a second copy of each
     * loop; later calls only refresh the config fields.
     */
    private var started = false
    private var pushMs = 250L

    // 本機列印旁路配置(由 intent/prefs 帶入;p1Host 或 printToken 為空則不啟動列印輪詢)
    private var p1Host = ""
    private var p1Port = 9100
    private var printToken = ""
    private var printPollMs = 1500L
    private var printInFlight = false

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(CH_ID, "感應橋接", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // intent 沒帶就從 prefs 還原(START_STICKY 重啟時 intent 可能為 null)
        val prefs = getSharedPreferences("rfid_bridge_config", MODE_PRIVATE)
        // Each setting takes the intent extra first, then the saved pref, then a default; pushMs
        // alone has no pref fallback, so a null restart intent gives 250.
        cloudUrl = intent?.getStringExtra("cloudUrl") ?: prefs.getString("cloudUrl", null) ?: "https://cloud.example"
        storeId = intent?.getStringExtra("storeId") ?: prefs.getString("storeId", "") ?: ""
        token = intent?.getStringExtra("token") ?: prefs.getString("token", "") ?: ""
        pushMs = intent?.getIntExtra("pushMs", 250)?.toLong() ?: 250L
        // 本機列印旁路
        p1Host = intent?.getStringExtra("p1Host") ?: prefs.getString("p1Host", "") ?: ""
        // A missing or non-positive extra falls back to prefs, e.g. a p1Port extra of 0 yields the
        // saved port or 9100.
        p1Port = intent?.getIntExtra("p1Port", 0)?.takeIf { it > 0 } ?: prefs.getInt("p1Port", 9100)
        printToken = intent?.getStringExtra("printBridgeToken") ?: prefs.getString("printBridgeToken", "") ?: ""
        printPollMs = (intent?.getIntExtra("printPollMs", 0)?.takeIf { it > 0 } ?: prefs.getInt("printPollMs", 1500)).toLong()
        // Checked before startForeground, so a start without credentials stops without ever
        // showing the notification.
        if (storeId.isEmpty() || token.isEmpty()) { stopSelf(); return START_NOT_STICKY }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notif("感應台啟動中"), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIF_ID, notif("感應台啟動中"))
        }
        stRunning = true
        // The loops read pushMs, printPollMs and the printer fields on every run, so refreshed
        // values apply to them; a print poller that was not started on the first call is never
        // started by a later one.
        if (!started) {
            started = true
            attach()
            handler.post(pusher)
            handler.post(watchdog)
            // 兩者齊備才開列印輪詢;只差一個就整個不開(不輪詢也不發 ack)
            if (p1Host.isNotEmpty() && printToken.isNotEmpty()) handler.post(printPoller)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        started = false; stRunning = false; stPortOpen = false
        // Drops pusher, watchdog, printPoller, any pending reattach and any queued listener posts
        // in one call.
        handler.removeCallbacksAndMessages(null)
        try { port?.write(Cf603Protocol.INVENTORY_STOP, 500) } catch (_: Throwable) {}
        close()
        // Posts already queued still run, then the network thread ends.
        net.shutdown()
        super.onDestroy()
    }

    // ===== USB =====
    private fun attach() {
        try {
            val manager = getSystemService(USB_SERVICE) as UsbManager
            val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(manager)
            // Only the first driver and its port 0 are used.
            val driver = drivers.firstOrNull() ?: return retry("找不到讀取器(檢查 USB 線與供電)")
            // Nothing here asks for permission; the service retries every 3 s until it has been
            // granted.
            if (!manager.hasPermission(driver.device)) return retry("等待 USB 授權(請在跳出的對話框勾選一律允許)")
            val conn = manager.openDevice(driver.device) ?: return retry("openDevice 失敗")
            val p = driver.ports[0]
            // port is set right after open, so a failure below lets retry's close() release it.
            p.open(conn); port = p
            p.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // DTR/RTS failures are ignored so readers whose driver rejects them still connect.
            try { p.setDTR(true); p.setRTS(true) } catch (_: Throwable) {}
            // Clears bytes from an earlier connection so no frame is stitched across two sessions.
            rx = ByteArray(0)
            val io2 = SerialInputOutputManager(p, this).apply { readTimeout = 200 }
            io2.start(); io = io2
            // Gives a fresh connection a full 15 s before the watchdog resends the start command.
            lastByteAt = System.currentTimeMillis()
            stPortOpen = true
            // If this write throws, the catch below closes the port and schedules another attempt.
            port?.write(Cf603Protocol.INVENTORY_START, 2000)
            updateNotif("已連線,感應中")
        } catch (e: Exception) {
            retry("串口錯誤: ${e.message}")
        }
    }

    /**
     * May be called from the serial thread via onRunError; close runs on the caller's thread,
     * while the reattach always runs on the main looper after 3 s.
     */
    private fun retry(reason: String) {
        updateNotif(reason); close()
        handler.postDelayed({ attach() }, 3000)
    }

    private fun close() {
        stPortOpen = false
        // The I/O manager is stopped before the port closes.
        try { io?.stop() } catch (_: Throwable) {}; io = null
        try { port?.close() } catch (_: Throwable) {}; port = null
    }

    override fun onNewData(data: ByteArray) {
        // Called on the SerialInputOutputManager thread, not the main thread.
        stLastByteAt = System.currentTimeMillis(); lastByteAt = stLastByteAt; stBytesRx += data.size
        rx += data
        // Caps the pending buffer: with 9000 bytes pending only the last 4096 are kept, so any
        // partial frame in the dropped bytes is lost.
        if (rx.size > 8192) rx = rx.copyOfRange(rx.size - 4096, rx.size)
        // The returned tail holds bytes not yet forming a complete frame and becomes the new
        // buffer.
        val (frames, rest) = Cf603Protocol.extractFrames(rx); rx = rest
        if (frames.isEmpty()) return
        stFramesRx += frames.size
        // Frames that do not parse as tag frames count toward stFramesRx but not stTagsRx.
        val reads = frames.mapNotNull { Cf603Protocol.parseTagFrame(it) }
        if (reads.isEmpty()) return
        stTagsRx += reads.size
        synchronized(presence) { presence.report(reads) }
        // 本地即時事件;推送由 pusher 的快照負責,不在這裡送
        for (r in reads) r.rssi?.let { v -> handler.post { listener?.invoke(r.epc, v) } }
    }

    /**
     * A read failure tears the connection down and reconnects through the same 3 s path as a
     * failed attach.
     */
    override fun onRunError(e: Exception) { retry("讀取中斷: ${e.message}") }

    // ===== 一致性調度:總是送「目前可見全集 + RSSI(無則 0)」,不送 diff =====
    // 集合有變且距上次推送 ≥pushMs(預設 250ms)立刻送;集合非空時每 700ms、全空時每 4s 重送。
    private val pusher = object : Runnable {
        override fun run() {
            val now = System.currentTimeMillis()
            // Sweeping before the snapshot drops entries the tracker no longer counts as present;
            // a tag without an RSSI is sent as 0.0.
            val snap = synchronized(presence) {
                presence.sweep()
                val s = presence.snapshot(); s.map { it to (presence.rssiOf(it) ?: 0.0) }
            }
            // Sorting makes the same set read in a different order compare equal to the last key.
            val key = snap.map { it.first }.sorted().joinToString(",")
            val hasPresent = snap.isNotEmpty()
            val gap = when {
                // A changed set is sent as soon as pushMs have passed since the last push;
                // otherwise a non-empty set is resent every 700 ms and an empty one every 4 s.
                // Because this runs every 100 ms, real gaps round up to the next tick.
                key != lastPushedKey && now - lastPushAt >= pushMs -> pushMs
                // With pushMs 250 and a push at t=0, a set that changes at t=100 goes out on the
                // t=300 tick; an unchanged non-empty set resends at t=700, an empty one at t=4000.
                !hasPresent          && now - lastPushAt >= 4000L -> 4000L
                hasPresent           && now - lastPushAt >= 700  -> 700L
                else -> Long.MAX_VALUE
            }
            // 空集合也照送(送空陣列)
            if (gap != Long.MAX_VALUE) {
                // Recorded before the POST runs, so a failed push is not treated as a change; only
                // the periodic resend sends it again.
                lastPushAt = now; lastPushedKey = key
                net.execute { postReads(snap) }
            }
            handler.postDelayed(this, 100)   // 每 100ms 檢查一次
        }
    }

    // 本機列印輪詢:inFlight 防重入,finally 確保復位
    private val printPoller = object : Runnable {
        override fun run() {
            // Set on the main thread and cleared on the network thread, so at most one poll is
            // queued or running at a time.
            if (!printInFlight) {
                printInFlight = true
                net.execute {
                    try { pollPrintJobsOnce() } finally { printInFlight = false }
                }
            }
            // Reschedules even while a poll is in flight; those ticks are simply skipped.
            handler.postDelayed(this, printPollMs)
        }
    }

    // 靜默防呆:超過 15 秒沒收到資料就補送盤點指令,每 5 秒檢查一次
    private val watchdog = object : Runnable {
        override fun run() {
            // Port and io are both non-null only while connected, so the watchdog stays idle
            // during reconnect attempts.
            if (port != null && io != null && System.currentTimeMillis() - lastByteAt > 15_000) {
                try { port?.write(Cf603Protocol.INVENTORY_START, 500) } catch (_: Throwable) {}
                // Resets the baseline; since the check runs every 5 s, resends happen 15 to 20 s
                // apart during silence.
                lastByteAt = System.currentTimeMillis()
                updateNotif("靜默逾時,已補送盤點指令")
            }
            handler.postDelayed(this, 5000)
        }
    }

    private fun postReads(snap: List<Pair<String, Double>>) {
        // 分批:每批最多 200 筆;集合為空時送一批空陣列
        val batches = if (snap.isEmpty()) listOf(emptyList<Pair<String, Double>>()) else snap.chunked(200)
        for (batch in batches) {
            val arr = JSONArray()
            for ((epc, rssi) in batch) arr.put(JSONObject().put("epc", epc).put("rssi", rssi))
            val body = JSONObject().put("storeId", storeId).put("token", token).put("agent", Build.MODEL).put("reads", arr).toString()
            try {
                val url = URL("$cloudUrl/api/reader/bridge/reads")
                (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                    setRequestProperty("content-type", "application/json")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode sends the request; only the last batch's status, or -1
                    // on an exception, is left in the status fields.
                    stLastPushCode = responseCode; stLastPushAt = System.currentTimeMillis()
                    disconnect()
                }
            } catch (e: Exception) { stLastPushCode = -1; stLastPushAt = System.currentTimeMillis() }
        }
    }

    /** GET 待列印單 → 送 P1 → ack。取單失敗時這一輪直接結束。 */
    private fun pollPrintJobsOnce() {
        // The return inside let exits pollPrintJobsOnce, so a non-2xx status or any exception ends
        // this round without touching any job.
        val res = try {
            val url = URL("$cloudUrl/api/bridge/print/jobs?store=${URLEncoder.encode(storeId, "UTF-8")}&limit=5")
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("X-Bridge-Token", printToken)
            }.let { conn ->
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                conn.disconnect()
                if (code !in 200..299) return
                JSONObject(text)
            }
        } catch (_: Exception) { return }

        // A response without a jobs array ends the round quietly.
        val jobs = res.optJSONArray("jobs") ?: return
        for (i in 0 until jobs.length()) {
            val j = jobs.getJSONObject(i)
            val jobId = j.optString("id")
            val claimToken = j.optString("claimToken")
            // optString gives an empty string for a missing id or claimToken; orderNo falls back
            // to the job id.
            val orderNo = j.optString("orderNo", jobId)
            val payload = try { Base64.decode(j.optString("payloadBase64"), Base64.NO_WRAP) }
                catch (e: Exception) {
                    // payload 無法解碼:直接回報失敗
                    ackPrintJob(jobId, claimToken, ok = false, error = "payload 解碼失敗: ${e.message}")
                    continue
                }
            // Blocks the single network thread until the printer call returns, so read pushes
            // queued behind it wait; jobs print one at a time in list order.
            val outcome = P1PrinterCore.sendAndAwait(p1Host, p1Port, payload, 8000, 200)
            ackPrintJob(jobId, claimToken, ok = outcome.ok, error = outcome.error)
            updateNotif(if (outcome.ok) "感應中 · 已印 #$orderNo" else "感應中 · #$orderNo 列印失敗")
        }
    }

    /** POST /api/bridge/print/ack — 回報列印成功或失敗;ack 本身失敗時不重試。 */
    private fun ackPrintJob(jobId: String, claimToken: String, ok: Boolean, error: String?) {
        val body = JSONObject().put("storeId", storeId).put("jobId", jobId)
            .put("claimToken", claimToken).put("ok", ok)
        // Error text is cut to its first 200 characters.
        if (error != null) body.put("error", error.take(200))
        val s = body.toString()
        try {
            val url = URL("$cloudUrl/api/bridge/print/ack")
            (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("content-type", "application/json")
                setRequestProperty("X-Bridge-Token", printToken)
                outputStream.use { it.write(s.toByteArray(Charsets.UTF_8)) }
                responseCode // 本體先緩衝,要讀回應才真正送出
                disconnect()
            }
        } catch (_: Exception) { /* ack 失敗不重試 */ }
    }

    /**
     * Ongoing, so the user cannot swipe the foreground notification away.
     */
    private fun notif(text: String) = NotificationCompat.Builder(this, CH_ID)
        .setContentTitle("RFID 感應橋接").setContentText(text)
        .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
        .setOngoing(true).build()

    private fun updateNotif(text: String) {
        // The status panel sees the same text as the notification.
        stNote = text
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notif(text))
    }

    /**
     * Binding is refused; the service only runs through start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
