/*
 * Declares one method that takes a packet buffer plus a length to queue.
 */
package tech.valtetro.freeproxy.vpn

interface TunWriter {
    fun enqueue(packet: ByteArray, length: Int)
}
