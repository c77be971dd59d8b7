/*
 * Keeps the set of tag EPCs seen over recent scan rounds. report refreshes or adds tags and sweep
 * drops those older than ttlMs. Both then call recompute, which compares the sorted key snapshot
 * with the previous one and records when the set last changed. isStable holds once the set is
 * non-empty and unchanged for stableMs. The clock is injectable.
 */
package com.belrotix.rfidbridge.protocol

/**
 * 标签在场报告器。纯逻辑: 变化检测、TTL剔除、稳定度。
 */
class TagPresence(
    private val ttlMs: Long = 2000,
    private val stableMs: Long = 1200,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val present = LinkedHashMap<String, Info>()
    private var lastSnapshot: List<String> = emptyList()
    // Before any change, stability is measured from construction time.
    private var lastChangeAt = now()
    private var stableNotified = false

    private data class Info(var lastSeen: Long, var rssi: Double?)

    /** 报告一轮扫描到的标签。返回 true = 在场集合有变化 */
    fun report(reads: List<Cf603Protocol.TagRead>): Boolean {
        val t = now()
        for (r in reads) {
            // Keys are stored uppercase so that rssiOf finds them whatever the case of the
            // caller's EPC.
            val epc = r.epc.uppercase()
            if (epc.isEmpty()) continue
            val info = present[epc]
            // Seeing a known tag again only refreshes its time and RSSI, so recompute reports no
            // change for it.
            if (info == null) present[epc] = Info(t, r.rssi) else {
                info.lastSeen = t
                info.rssi = r.rssi
            }
        }
        return recompute()
    }

    /** 周期剔除超过 TTL 未见的标签 */
    fun sweep(): Boolean {
        val t = now()
        // The check is strictly greater: with ttlMs 2000, a tag seen at 0 survives a sweep at 2000
        // and is removed at 2001.
        val expired = present.entries.filter { t - it.value.lastSeen > ttlMs }.map { it.key }
        expired.forEach { present.remove(it) }
        return recompute()
    }

    /** 集合非空且自上次变化起已过 stableMs */
    val isStable: Boolean
        get() = present.isNotEmpty() && (now() - lastChangeAt) >= stableMs

    fun snapshot(): List<String> = present.keys.sorted()

    fun rssiOf(epc: String): Double? = present[epc.uppercase()]?.rssi

    fun size(): Int = present.size

    fun clear() {
        present.clear()
        recompute()
    }

    private fun recompute(): Boolean {
        val snap = snapshot()
        // Only additions and removals count as a change; RSSI updates do not reset lastChangeAt.
        if (snap != lastSnapshot) {
            lastSnapshot = snap
            lastChangeAt = now()
            stableNotified = false
            return true
        }
        return false
    }
}
