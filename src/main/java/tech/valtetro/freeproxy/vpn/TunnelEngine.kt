package tech.valtetro.freeproxy.vpn

import android.os.ParcelFileDescriptor
import tech.valtetro.freeproxy.data.model.DnsMode
import tech.valtetro.freeproxy.data.model.ProxyProfile
import tech.valtetro.freeproxy.vpn.net.Packets
import tech.valtetro.freeproxy.vpn.net.Packets.ACK
import tech.valtetro.freeproxy.vpn.net.Packets.FIN
import tech.valtetro.freeproxy.vpn.net.Packets.PSH
import tech.valtetro.freeproxy.vpn.net.Packets.RST
import tech.valtetro.freeproxy.vpn.net.Packets.SYN
import tech.valtetro.freeproxy.vpn.net.SessionKey
import tech.valtetro.freeproxy.vpn.proxy.HttpConnect
import tech.valtetro.freeproxy.vpn.proxy.SocketProtector
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlin.random.Random

/**
 * Forwards what the TUN captures through the proxy. Each TCP connection that an app opens over IPv4
 * is carried in an HTTP CONNECT tunnel to its destination, and with DnsMode.PROXY each DNS query
 * (UDP to port 53) goes to the queried server as DNS over TCP through the proxy. IPv6 and all other
 * UDP are dropped. No owner is looked up, so appResolver may be null; with a null tunWriter the
 * engine writes to the TUN itself.
 */
class TunnelEngine(
    private val tun: ParcelFileDescriptor,
    private val profile: ProxyProfile,
    private val proxy: InetSocketAddress,
    private val mtu: Int,
    private val protector: SocketProtector,
    appResolver: AppResolver?,
    tunWriter: TunWriter?
) {
    private val tunOut = FileOutputStream(tun.fileDescriptor)
    private val sessions = ConcurrentHashMap<SessionKey, Tcp>()
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var running = false

    /** Writes each packet to the TUN whole, one at a time, and nothing once stopped. */
    private val writer = tunWriter ?: object : TunWriter {
        override fun enqueue(packet: ByteArray, length: Int) = synchronized(tunOut) {
            if (running) tunOut.write(packet, 0, length)
        }
    }

    fun start() {
        running = true
        thread(name = "tunnel-reader", isDaemon = true) {
            val input = FileInputStream(tun.fileDescriptor)
            val buf = ByteArray(65535)
            try {
                while (running) {
                    val n = input.read(buf)
                    if (n < 0) break
                    // IPv6 is captured and dropped here, so that it cannot bypass the proxy.
                    if (n >= 20 && buf[0].toInt() shr 4 == 4) route(buf.copyOf(n))
                }
            } catch (_: IOException) {
            }
        }
    }

    fun stop() {
        synchronized(tunOut) { running = false }
        sessions.values.forEach { it.close() }
        sockets.forEach { it.close() }
    }

    private fun route(packet: ByteArray) {
        val ihl = (packet[0].toInt() and 15) * 4
        val end = u16(packet, 2)
        val key = SessionKey(address(packet, 12), u16(packet, ihl), address(packet, 16), u16(packet, ihl + 2))
        when (packet[9].toInt()) {
            Packets.TCP -> tcp(key, packet, ihl, end)
            Packets.UDP -> if (key.dstPort == 53 && profile.dnsMode == DnsMode.PROXY) {
                val query = packet.copyOfRange(ihl + 8, end)
                thread(name = "tunnel-dns", isDaemon = true) { dns(key, query) }
            }
        }
    }

    private fun tcp(key: SessionKey, p: ByteArray, ihl: Int, end: Int) {
        val buf = ByteBuffer.wrap(p)
        val flags = p[ihl + 13].toInt()
        val window = u16(p, ihl + 14)
        val session = sessions[key]
        if (session == null) {
            // Only a new connection opens a session; stray segments of an ended one are dropped.
            if ((flags and (SYN or ACK)) == SYN) {
                Tcp(key, buf.getInt(ihl + 4) + 1, window).also { sessions[key] = it }.open()
            }
            return
        }
        val off = ihl + ((p[ihl + 12].toInt() and 0xf0) shr 2)
        session.receive(buf.getInt(ihl + 4), buf.getInt(ihl + 8), flags, window, p, off, end - off)
    }

    /** Asks the queried server over TCP through the proxy, and answers the app as that server over UDP. */
    private fun dns(key: SessionKey, query: ByteArray) {
        var socket: Socket? = null
        try {
            socket = connect(key)
            socket.getOutputStream().write(ByteBuffer.allocate(2 + query.size).putShort(query.size.toShort()).put(query).array())
            val input = DataInputStream(socket.getInputStream())
            val answer = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
            send(Packets.udp(key.reversed(), answer))
        } catch (_: IOException) {
            // Left unanswered: the app asks again.
        } finally {
            release(socket)
        }
    }

    private fun connect(key: SessionKey): Socket =
        HttpConnect.open(proxy, protector, key.dst.hostAddress!!, key.dstPort).also {
            sockets += it
            if (!running) it.close()
        }

    private fun release(socket: Socket?) {
        if (socket != null) {
            socket.close()
            sockets -= socket
        }
    }

    private fun send(packet: ByteArray) = writer.enqueue(packet, packet.size)

    private fun address(p: ByteArray, at: Int) = InetAddress.getByAddress(p.copyOfRange(at, at + 4))

    private fun u16(p: ByteArray, at: Int) = ((p[at].toInt() and 0xff) shl 8) or (p[at + 1].toInt() and 0xff)

    /**
     * One TCP connection of an app, with the engine as its far end. Its thread opens the tunnel,
     * answers the handshake and sends what the tunnel delivers, never more than the app's window
     * allows; receive takes the app's segments from the reader thread. The state is guarded by the
     * session itself.
     */
    private inner class Tcp(val key: SessionKey, var rcvNxt: Int, var window: Int) {
        private val back = key.reversed()
        private var sndUna = Random.nextInt()
        private var sndNxt = sndUna
        private var socket: Socket? = null
        private var finIn = false
        private var finOut = false
        private var closed = false

        fun open() = thread(name = "tunnel-tcp", isDaemon = true) {
            try {
                val s = connect(key)
                synchronized(this) {
                    socket = s
                    emit(SYN or ACK)
                    sndNxt++
                }
                val input = s.getInputStream()
                val buf = ByteArray(mtu - 40)
                while (true) {
                    val room = synchronized(this) {
                        while (!closed && window - (sndNxt - sndUna) <= 0) (this as Object).wait()
                        if (closed) return@thread
                        minOf(buf.size, window - (sndNxt - sndUna))
                    }
                    val n = input.read(buf, 0, room)
                    if (n < 0) break
                    synchronized(this) {
                        emit(ACK or PSH, buf, n)
                        sndNxt += n
                    }
                }
                synchronized(this) {
                    emit(FIN or ACK)
                    sndNxt++
                    finOut = true
                    if (finIn) close()
                }
            } catch (e: Exception) {
                // A tunnel that never opened means the destination refused: the app gets a reset.
                synchronized(this) { if (socket == null) emit(RST or ACK) }
                close()
            }
        }

        fun receive(seq: Int, ack: Int, flags: Int, window: Int, p: ByteArray, off: Int, len: Int): Unit = synchronized(this) {
            if (flags and RST != 0) {
                close()
                return
            }
            if (flags and ACK != 0 && ack - sndUna > 0 && ack - sndNxt <= 0) sndUna = ack
            this.window = window
            (this as Object).notifyAll()
            val s = socket
            if ((len == 0 && flags and FIN == 0) || s == null) return
            try {
                if (seq == rcvNxt) {
                    s.getOutputStream().write(p, off, len)
                    rcvNxt += len
                    if (flags and FIN != 0) {
                        rcvNxt++
                        finIn = true
                        s.shutdownOutput()
                    }
                }
                // Acknowledges what has arrived in order, again for a segment out of order.
                emit(ACK)
                if (finIn && finOut) close()
            } catch (e: IOException) {
                emit(RST or ACK)
                close()
            }
        }

        fun close() = synchronized(this) {
            closed = true
            (this as Object).notifyAll()
            sessions.remove(key, this)
            release(socket)
        }

        private fun emit(flags: Int, data: ByteArray = ByteArray(0), len: Int = 0) =
            send(Packets.tcp(back, sndNxt, rcvNxt, flags, 65535, data, 0, len))
    }
}
