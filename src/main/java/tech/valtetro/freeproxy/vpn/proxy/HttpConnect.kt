package tech.valtetro.freeproxy.vpn.proxy

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Opens a tunnel to host:port through an HTTP proxy with CONNECT. */
object HttpConnect {
    fun open(proxy: InetSocketAddress, protector: SocketProtector, host: String, port: Int): Socket {
        val socket = Socket()
        try {
            protector.protect(socket)
            socket.connect(proxy, 10_000)
            val target = "$host:$port"
            socket.getOutputStream().write("CONNECT $target HTTP/1.1\r\nHost: $target\r\n\r\n".toByteArray())
            // Byte by byte, so that nothing after the head is taken from the tunnel.
            val input = socket.getInputStream()
            val head = StringBuilder()
            while (!head.endsWith("\r\n\r\n")) {
                val c = input.read()
                if (c < 0) throw IOException("Proxy closed the connection to $target")
                head.append(c.toChar())
            }
            val status = head.lineSequence().first()
            if (status.split(' ').getOrNull(1) != "200") throw IOException("Proxy refused $target: $status")
            return socket
        } catch (e: IOException) {
            socket.close()
            throw e
        }
    }
}
