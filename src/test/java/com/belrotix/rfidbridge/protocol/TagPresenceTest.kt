/*
 * Drives TagPresence with a clock the test sets by hand. It checks that report returns true only
 * when the set of EPCs changes, and that sweep drops tags unseen for more than 2000 ms.
 */
package com.belrotix.rfidbridge.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TagPresenceTest {
    private var now = 0L
    private val presence = TagPresence(2000, 1200) { now }

    private fun read(epc: String, rssi: Double = -50.0) = Cf603Protocol.TagRead(epc, rssi)

    @Test
    fun reportCountsOnlyChangesOfTheSet() {
        // Case is folded: a1 is later matched by A1, and the snapshot lists it upper-case.
        assertTrue(presence.report(listOf(read("a1"), read("B2"))))
        // Same set in another order and case: no change is reported, yet B2's RSSI is updated to
        // -40.
        assertFalse(presence.report(listOf(read("B2", -40.0), read("A1"))))
        assertEquals(-40.0, presence.rssiOf("b2")!!, 0.0)
        assertTrue(presence.report(listOf(read("C3"))))
        assertEquals(listOf("A1", "B2", "C3"), presence.snapshot())
    }

    @Test
    fun sweepDropsTagsUnseenForLongerThanTheTtl() {
        presence.report(listOf(read("A1")))
        now = 1000
        presence.report(listOf(read("B2")))
        now = 2000
        // At 2000 A1 has been unseen for exactly the TTL and stays; only at 2001 is it dropped,
        // while B2, seen at 1000, stays.
        assertFalse(presence.sweep())
        now = 2001
        assertTrue(presence.sweep())
        assertEquals(listOf("B2"), presence.snapshot())
    }
}
