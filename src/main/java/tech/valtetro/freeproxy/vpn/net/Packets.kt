package tech.valtetro.freeproxy.vpn.net

import java.nio.ByteBuffer

/** IPv4 packets carrying TCP or UDP, as the TUN reads and writes them: no IP options, no TCP options. */
object Packets {
    const val TCP = 6
    const val UDP = 17
    const val FIN = 1
    const val SYN = 2
    const val RST = 4
    const val PSH = 8
    const val ACK = 16

    fun tcp(key: SessionKey, seq: Int, ack: Int, flags: Int, window: Int, data: ByteArray, off: Int, len: Int): ByteArray {
        val header = ByteBuffer.allocate(20).putShort(key.srcPort.toShort()).putShort(key.dstPort.toShort())
            .putInt(seq).putInt(ack).put(0x50).put(flags.toByte()).putShort(window.toShort())
        return ip(TCP, key, header.array(), data, off, len, 16)
    }

    fun udp(key: SessionKey, data: ByteArray): ByteArray {
        val header = ByteBuffer.allocate(8).putShort(key.srcPort.toShort()).putShort(key.dstPort.toShort())
            .putShort((8 + data.size).toShort())
        return ip(UDP, key, header.array(), data, 0, data.size, 6)
    }

    /** Wraps the transport header and data in an IPv4 header, and fills both checksums. */
    private fun ip(protocol: Int, key: SessionKey, header: ByteArray, data: ByteArray, off: Int, len: Int, checksumAt: Int): ByteArray {
        val total = 20 + header.size + len
        val packet = ByteBuffer.allocate(total).put(0x45).put(0).putShort(total.toShort()).putInt(0)
            .put(64).put(protocol.toByte()).putShort(0).put(key.src.address).put(key.dst.address)
            .put(header).put(data, off, len).array()
        ByteBuffer.wrap(packet).putShort(10, checksum(packet, 0, 20, 0))
        // The pseudo header: both addresses, the protocol and the transport length.
        val pseudo = sum(packet, 12, 8, protocol + total - 20L)
        ByteBuffer.wrap(packet).putShort(20 + checksumAt, checksum(packet, 20, total - 20, pseudo))
        return packet
    }

    private fun checksum(b: ByteArray, off: Int, len: Int, start: Long) = sum(b, off, len, start).inv().toShort()

    /** The ones' complement sum of 16-bit words, folded to 16 bits. */
    private fun sum(b: ByteArray, off: Int, len: Int, start: Long): Long {
        var s = start
        for (i in off until off + len step 2) {
            s += (b[i].toLong() and 0xff) shl 8
            if (i + 1 < off + len) s += b[i + 1].toLong() and 0xff
        }
        while (s shr 16 != 0L) s = (s and 0xffff) + (s shr 16)
        return s
    }
}
