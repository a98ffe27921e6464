package tech.valtetro.freeproxy.vpn.net

import java.net.InetAddress

/** One flow as its first packet names it: from src:srcPort to dst:dstPort. */
data class SessionKey(val src: InetAddress, val srcPort: Int, val dst: InetAddress, val dstPort: Int) {
    /** The same flow seen from the other end, for the packets sent back. */
    fun reversed() = SessionKey(dst, dstPort, src, srcPort)
}
