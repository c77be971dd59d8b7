package com.belrotix.rfidbridge.protocol

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Cf603ProtocolTest {
    private fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    /** A tag frame worked out by hand: status 0, RSSI 0xFF9C, EPC of 12 bytes, CRC bf 84. */
    private val tag = hex("cf 00 00 01 12 00 ff 9c 00 01 0c e2 80 11 70 00 00 02 0a 1b 2c 3d 4e bf 84")

    @Test
    fun crcAndCommandFramesMatchHandWorkedVectors() {
        // CRC-16 with poly 0x8408, init 0xFFFF and no final XOR gives 0x6F91 for "123456789".
        assertEquals(0x6F91, Cf603Protocol.crc16("123456789".toByteArray()))
        assertEquals(0x6F91, Cf603Protocol.crc16("xx123456789y".toByteArray(), 2, 11))
        assertArrayEquals(hex("cf ff 00 02 00 e7 61"), Cf603Protocol.INVENTORY_STOP)
        assertArrayEquals(hex("cf ff 00 01 05 00 00 00 00 00 f5 b5"), Cf603Protocol.INVENTORY_START)
    }

    @Test
    fun extractFramesJoinsChunksAndSkipsGarbageAndFalseHeaders() {
        val first = Cf603Protocol.extractFrames(tag.copyOfRange(0, 10))
        assertEquals(0, first.frames.size)
        val second = Cf603Protocol.extractFrames(first.rest + tag.copyOfRange(10, tag.size))
        assertEquals(listOf(tag.toList()), second.frames.map { it.toList() })
        assertEquals(0, second.rest.size)

        // Garbage, then a false header whose length runs into the real frame, then two glued
        // frames and the first bytes of a third.
        val stream = hex("11 22 cf 05 00 01 02") + tag + Cf603Protocol.INVENTORY_STOP + tag.copyOfRange(0, 3)
        val out = Cf603Protocol.extractFrames(stream)
        assertEquals(listOf(tag.toList(), Cf603Protocol.INVENTORY_STOP.toList()), out.frames.map { it.toList() })
        assertArrayEquals(tag.copyOfRange(0, 3), out.rest)
    }

    @Test
    fun parseTagFrameReadsEpcAndSignedRssiAndRejectsOtherFrames() {
        assertEquals(Cf603Protocol.TagRead("E28011700000020A1B2C3D4E", -10.0), Cf603Protocol.parseTagFrame(tag))
        val positive = Cf603Protocol.buildCmd(0, Cf603Protocol.CMD_INVENTORY, hex("00 00 64 00 01 02 ab cd"))
        assertEquals(Cf603Protocol.TagRead("ABCD", 10.0), Cf603Protocol.parseTagFrame(positive))

        assertNull(Cf603Protocol.parseTagFrame(Cf603Protocol.INVENTORY_STOP))
        assertNull(Cf603Protocol.parseTagFrame(Cf603Protocol.buildCmd(0, 1, hex("01 00 64 00 01 02 ab cd"))))
        assertNull(Cf603Protocol.parseTagFrame(Cf603Protocol.buildCmd(0, 1, hex("00 00 64 00 01"))))
        assertNull(Cf603Protocol.parseTagFrame(Cf603Protocol.buildCmd(0, 1, hex("00 00 64 00 01 03 ab cd"))))
        assertNull(Cf603Protocol.parseTagFrame(Cf603Protocol.buildCmd(0, 1, hex("00 00 64 00 01 00"))))
    }
}
