package tech.valtetro.freeproxy.vpn.proxy

import java.net.DatagramSocket
import java.net.Socket

/** Keeps an outbound socket out of the VPN, so that its traffic is not captured again. */
interface SocketProtector {
    fun protect(socket: Socket): Boolean
    fun protect(socket: DatagramSocket): Boolean
}
