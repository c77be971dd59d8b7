// Plain device stand-in: a CF-603 UHF reader behind a USB-serial bridge. After inventory start it
// answers IN reads with a tag frame for each tag in its field, every ROUND_MS, in PACKET-byte
// pieces as a bridge does, until inventory stop. It speaks the same protocol as the app.
package com.belrotix.rfidpos.standin

import android.hardware.usb.UsbDevice
import com.belrotix.rfidbridge.protocol.Cf603Protocol
import java.util.concurrent.CopyOnWriteArrayList

class Cf603ReaderStandIn(device: UsbDevice) : UsbStandIn(device) {
    private val field = LinkedHashMap<String, Double>()
    private var inventory = false
    private var pending = ByteArray(0)
    private var fromHostRest = ByteArray(0)

    /** The command codes received, in order. */
    val commands = CopyOnWriteArrayList<Int>()

    /** Puts exactly these tags (hex EPCs) into the field, each read at rssi dBm. */
    fun setTags(epcs: Collection<String>, rssi: Double) = synchronized(this) {
        field.clear()
        for (epc in epcs) field[epc.uppercase()] = rssi
    }

    /** Plugging back in powers the reader up afresh: no inventory until it is started again. */
    override fun plug(on: Boolean) = synchronized(this) {
        super.plug(on)
        inventory = false
        pending = ByteArray(0)
    }

    override fun fromHost(data: ByteArray, timeoutMs: Int): Int = synchronized(this) {
        if (!plugged) return -1
        val (frames, rest) = Cf603Protocol.extractFrames(fromHostRest + data)
        fromHostRest = rest
        for (f in frames) {
            val cmd = ((f[2].toInt() and 0xFF) shl 8) or (f[3].toInt() and 0xFF)
            commands.add(cmd)
            if (cmd == Cf603Protocol.CMD_INVENTORY) inventory = true
            if (cmd == Cf603Protocol.CMD_STOP) { inventory = false; pending = ByteArray(0) }
        }
        data.size
    }

    override fun toHost(buf: ByteArray, offset: Int, length: Int, timeoutMs: Int): Int {
        var waited = 0
        while (true) {
            synchronized(this) {
                if (!plugged) return -1
                if (pending.isEmpty() && inventory && waited >= ROUND_MS) {
                    pending = field.entries.fold(ByteArray(0)) { acc, (epc, rssi) -> acc + tagFrame(epc, rssi) }
                }
                if (pending.isNotEmpty()) {
                    val n = minOf(length, PACKET, pending.size)
                    pending.copyInto(buf, offset, 0, n)
                    pending = pending.copyOfRange(n, pending.size)
                    return n
                }
            }
            if (waited >= timeoutMs) return -1
            Thread.sleep(STEP_MS.toLong())
            waited += STEP_MS
        }
    }

    private fun tagFrame(epc: String, rssi: Double): ByteArray {
        val raw = Math.round(rssi * 10).toInt()
        val epcBytes = ByteArray(epc.length / 2) { epc.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        val data = byteArrayOf(0, (raw shr 8).toByte(), raw.toByte(), 0, 1, epcBytes.size.toByte()) + epcBytes
        return Cf603Protocol.buildCmd(0x00, Cf603Protocol.CMD_INVENTORY, data)
    }

    private companion object {
        const val ROUND_MS = 100
        const val STEP_MS = 10
        const val PACKET = 32
    }
}
