package com.belrotix.rfidpos

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.belrotix.rfidpos.standin.Cf603ReaderStandIn
import com.belrotix.rfidpos.standin.ShadowStandInUsbManager
import com.belrotix.rfidpos.standin.SunmiPrinterStandIn
import com.belrotix.rfidpos.standin.TcpPrinterStandIn
import com.belrotix.rfidpos.standin.UsbPrinterStandIn
import com.belrotix.rfidpos.standin.UsbStandIn
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.Closeable
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The parts around the app under Robolectric: the web page's calls through MainActivity's Bridge,
 * with the main looper kept going meanwhile, and the Android system's part that Robolectric
 * leaves out: RfidBridgeService created, started and destroyed as the app asks, USB devices
 * attached, unplugged and granted, and the device stand-ins.
 */
class AppHost(private val log: (String) -> Unit = {}) : Closeable {
    val app: Application = RuntimeEnvironment.getApplication()
    val usb: UsbManager = app.getSystemService(UsbManager::class.java)!!
    val tcpPrinter = TcpPrinterStandIn()
    // Maps test names to the devices attached under them; plug, grant and standIn look names up
    // here and throw for an unknown name.
    val devices = LinkedHashMap<String, UsbDevice>()
    var sunmi: SunmiPrinterStandIn? = null
        private set
    // Null until the app first starts the service, and null again after it is destroyed; a later
    // start builds a new controller.
    var service: ServiceController<RfidBridgeService>? = null
        private set
    // Grows with each start command, so the service sees a new startId every time, as the system
    // would give.
    private var startId = 0
    // Device names whose permission dialog has been logged, so each pending request is logged
    // once; grant removes the name so a later request is logged again.
    private val askedSeen = HashSet<Any>()
    // The permission each device had when unplugged, read back when it is plugged in again.
    private val unpluggedWithPermission = HashMap<String, Boolean>()
    val activity: MainActivity

    init {
        UsbStandIn.attached.clear()
        ShadowStandInUsbManager.requests.clear()
        setSunmi(null)
        // setup() takes the activity through create, start and resume, which registers and loads
        // both plugins.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun call(plugin: String, method: String, args: JSObject, onResult: (JSObject) -> Unit) {
        // Runs sync at once, so a service the call started is created before the caller goes on.
        activity.bridge.callPluginMethod(plugin, method, PluginCall(args, onResult))
        sync()
    }

    fun callAndWait(plugin: String, method: String, args: JSObject = JSObject(), timeoutMs: Long = 20_000): JSObject {
        val answer = AtomicReference<JSObject>()
        // Only the first answer is kept; a plugin that resolves more than once cannot replace it.
        call(plugin, method, args) { answer.compareAndSet(null, it) }
        pumpUntil(timeoutMs) { answer.get() != null }
        return answer.get() ?: throw AssertionError("$plugin.$method gave no answer in $timeoutMs ms")
    }

    fun pump(ms: Long) {
        pumpUntil(ms) { false }
    }

    /** Keeps the main looper and its clock going, in real time, until done or ms have passed. */
    fun pumpUntil(ms: Long, done: () -> Boolean): Boolean {
        // Steps of 10 ms: 25 ms gives 2 steps and one last check, and anything under 10 ms only
        // checks done once.
        repeat((ms / STEP_MS).toInt()) {
            if (done()) return true
            // Advances the looper's clock and runs what is due, then sleeps the same time so the
            // app's own threads move on in real time too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            Thread.sleep(STEP_MS)
            sync()
        }
        return done()
    }

    private fun sync() {
        val shadowApp = shadowOf(app)
        while (true) {
            // Drains each pending startService intent, in order.
            val intent = shadowApp.nextStartedService ?: break
            // Intents for other services are dropped unhandled.
            if (intent.component?.className != RfidBridgeService::class.java.name) continue
            // The first start creates the service; each later one only delivers another
            // onStartCommand to the same instance.
            val controller = service ?: Robolectric.buildService(RfidBridgeService::class.java, intent).create()
                .also { service = it; log("RfidBridgeService 建立") }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            if (intent.component?.className == RfidBridgeService::class.java.name) destroyService()
        }
        // A service that called stopSelf is destroyed here, as the system would do.
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) destroyService() }
        // Each request seen for the first time is logged as the system's permission dialog.
        for ((device, _) in ShadowStandInUsbManager.requests) {
            if (askedSeen.add(device.deviceName)) log("系統跳出 USB 授權視窗: ${device.productName}")
        }
    }

    private fun destroyService() {
        // Returns at once when there is no service; otherwise onDestroy runs before the controller
        // is dropped.
        service?.destroy() ?: return
        service = null
        log("RfidBridgeService 已結束")
    }

    /** role: "printer" (records what it gets), "reader" (CF-603) or anything else (no stand-in). */
    fun attachUsb(name: String, vendorId: Int, productId: Int, interfaceClass: Int, product: String, permission: Boolean, role: String): UsbDevice {
        val device = UsbStandIn.usbDevice(vendorId, productId, interfaceClass, product)
        when (role) {
            "printer" -> UsbPrinterStandIn(device)
            "reader" -> Cf603ReaderStandIn(device)
            else -> null
        }?.let { UsbStandIn.attached[device.deviceName] = it }
        devices[name] = device
        // permission sets whether the device counts as already granted.
        shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        return device
    }

    fun standIn(name: String): UsbStandIn? = UsbStandIn.attached[devices.getValue(name).deviceName]

    /** A device plugged back keeps the permission it had, as with "always allow" ticked. */
    fun plug(name: String, on: Boolean) {
        val device = devices.getValue(name)
        // The permission is recorded before the device is removed.
        if (!on) unpluggedWithPermission[name] = usb.hasPermission(device)
        standIn(name)?.plug(on)
        // A name that was never unplugged plugs in without permission.
        if (on) shadowOf(usb).addOrUpdateUsbDevice(device, unpluggedWithPermission[name] == true) else shadowOf(usb).removeUsbDevice(device)
    }

    /** The user allows the device: it gets permission and each pending request is answered. */
    fun grant(name: String) {
        val device = devices.getValue(name)
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        // filter copies the matches, so requests can be changed inside the loop.
        for (request in ShadowStandInUsbManager.requests.filter { it.first == device }) {
            ShadowStandInUsbManager.requests.remove(request)
            askedSeen.remove(device.deviceName)
            // Fires each request's PendingIntent with EXTRA_PERMISSION_GRANTED true, as the system
            // does when the user allows.
            request.second.send(app, 0, Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        }
        // One pump step lets the app's receiver handle the answers.
        pump(STEP_MS)
    }

    /** The Sunmi printer service: bound for P1SunmiPrinterCore's intent, or absent with null. */
    fun setSunmi(standIn: SunmiPrinterStandIn?) {
        sunmi = standIn
        val shadowApp = shadowOf(app)
        shadowApp.setThrowInBindService(if (standIn == null) SecurityException("no Sunmi printer service") else null)
        if (standIn != null) {
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                Intent().setAction(SUNMI_ACTION).setPackage(SUNMI_PKG), ComponentName(SUNMI_PKG, "$SUNMI_PKG.PrinterService"), standIn,
            )
        }
    }

    override fun close() {
        destroyService()
        tcpPrinter.close()
    }

    companion object {
        /**
         * The pump step: looper time and real sleep per step, and the granularity of every wait.
         */
        const val STEP_MS = 10L
        private const val SUNMI_PKG = "woyou.aidlservice.jiuiv5"
        private const val SUNMI_ACTION = "woyou.aidlservice.jiuiv5.IWoyouService"
    }
}
