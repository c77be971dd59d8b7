/*
 * Builds and parses CF-603 reader frames. buildCmd writes header, address, big-endian 16-bit
 * command, one length byte and the parameters, then appends the CRC16 of all of that, high byte
 * first; the three prebuilt commands use it with the broadcast address. extractFrames scans raw
 * received bytes for CRC-valid frames and returns any trailing partial frame for the caller to
 * prepend to the next read. parseTagFrame then decodes an inventory frame into an EPC and RSSI.
 */
package com.belrotix.rfidbridge.protocol

/**
 * CF-603 握持机协议。
 * 帧 = HEAD(0xCF) ADDR CMD[2] LEN DATA[LEN] CRC[2]; CRC 为 HEAD 到 DATA 末尾, CRC16 多项式 0x8408, 高字节在前。
 */
object Cf603Protocol {

    const val HEADER: Int = 0xCF

    /** 广播地址 */
    const val ADDR_BROADCAST: Int = 0xFF

    const val CMD_INVENTORY: Int = 0x0001
    const val CMD_STOP: Int = 0x0002
    const val CMD_DEVICEINFO: Int = 0x0070

    /** 盘点开始帧(参数为 5 个 0 字节) */
    val INVENTORY_START: ByteArray =
        buildCmd(ADDR_BROADCAST, CMD_INVENTORY, byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00))

    val INVENTORY_STOP: ByteArray =
        buildCmd(ADDR_BROADCAST, CMD_STOP)

    val GET_DEVICEINFO: ByteArray =
        buildCmd(ADDR_BROADCAST, CMD_DEVICEINFO)

    /** CRC16 多项式 0x8408, 逐字节 */
    fun crc16(bytes: ByteArray, from: Int = 0, until: Int = bytes.size): Int {
        // Reflected CRC-16 with initial value 0xFFFF and no final XOR; it covers indexes from up
        // to, but not including, until.
        var crc = 0xFFFF
        for (i in from until until) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 0x0001
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0x8408
            }
        }
        return crc and 0xFFFF
    }

    fun buildCmd(addr: Int, cmd16: Int, params: ByteArray = ByteArray(0)): ByteArray {
        val body = ByteArray(5 + params.size)
        body[0] = HEADER.toByte()
        body[1] = (addr and 0xFF).toByte()
        body[2] = ((cmd16 ushr 8) and 0xFF).toByte()
        body[3] = (cmd16 and 0xFF).toByte()
        body[4] = params.size.toByte()
        params.copyInto(body, 5)
        val crc = crc16(body)
        return body + byteArrayOf(((crc ushr 8) and 0xFF).toByte(), (crc and 0xFF).toByte())
    }

    data class Extracted(val frames: List<ByteArray>, val rest: ByteArray)

    /** 从(可能含粘连/残缺的)字节流中提取完整校验通过的帧 */
    fun extractFrames(buf: ByteArray): Extracted {
        val frames = ArrayList<ByteArray>()
        var i = 0
        while (i < buf.size) {
            if ((buf[i].toInt() and 0xFF) != HEADER) {
                i++
                continue
            }
            // Breaking leaves i on the header byte, so rest starts with the partial frame and it
            // can be completed by the next packet.
            if (i + 5 > buf.size) break // 头不全,等下一包
            val dataLen = buf[i + 4].toInt() and 0xFF
            // Five header bytes, data and two CRC bytes; for example, dataLen 0 gives a 7-byte
            // frame.
            val total = 5 + dataLen + 2
            if (i + total > buf.size) break // 体不全,等下一包
            val crcPos = i + total - 2
            val got = ((buf[crcPos].toInt() and 0xFF) shl 8) or
                (buf[crcPos + 1].toInt() and 0xFF)
            val want = crc16(buf, i, crcPos)
            if (got != want) {
                // A stray 0xCF in noise or payload fails the CRC check, so the scan moves one byte
                // on to resynchronise rather than skipping total bytes.
                i++ // 非真帧,继续扫同步
                continue
            }
            frames.add(buf.copyOfRange(i, i + total))
            i += total
        }
        /**
         * If the loop ends by scanning rather than breaking, i equals buf.size and rest is empty,
         * so bytes that precede no header are dropped.
         */
        return Extracted(frames, buf.copyOfRange(i, buf.size))
    }

    data class TagRead(val epc: String, val rssi: Double?)

    /** CMD 0x0001 标签数据帧 → EPC(大写hex) + rssi */
    fun parseTagFrame(frame: ByteArray): TagRead? {
        if (frame.size < 7) return null
        val cmd = ((frame[2].toInt() and 0xFF) shl 8) or (frame[3].toInt() and 0xFF)
        if (cmd != CMD_INVENTORY) return null
        val dataLen = frame[4].toInt() and 0xFF
        if (dataLen < 6) return null
        if ((frame[5].toInt() and 0xFF) != 0) return null // status != 0
        /**
         * RSSI is a signed 16-bit value in tenths: 0xFF38 becomes -200, which gives -20.0.
         */
        val rawRssi = ((frame[6].toInt() and 0xFF) shl 8) or (frame[7].toInt() and 0xFF)
        val signed = if ((rawRssi and 0x8000) != 0) rawRssi - 0x10000 else rawRssi
        val rssi = signed / 10.0
        /**
         * Data layout: byte 5 status, bytes 6-7 RSSI, bytes 8-9 not read, byte 10 EPC length, EPC
         * from byte 11.
         */
        val epcLen = frame[10].toInt() and 0xFF
        /**
         * The EPC must end within the declared data; for example, dataLen 18 allows at most 12 EPC
         * bytes, because 11+12 = 5+18.
         */
        if (11 + epcLen > 5 + dataLen) return null
        if (11 + epcLen > frame.size - 2) return null // 防越界(frame含CRC2字节)
        val epc = StringBuilder(epcLen * 2)
        for (k in 11 until 11 + epcLen) {
            epc.append("%02X".format(frame[k].toInt() and 0xFF))
        }
        /**
         * An EPC length of 0 yields null.
         */
        return if (epc.isEmpty()) null else TagRead(epc.toString(), rssi)
    }
}
