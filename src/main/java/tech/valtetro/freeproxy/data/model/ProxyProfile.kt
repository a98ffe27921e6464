/*
 * Holds one proxy setup; defaults are HTTP, proxied DNS, and UDP off.
 */
package tech.valtetro.freeproxy.data.model

data class ProxyProfile(
    val type: ProxyType = ProxyType.HTTP,
    val dnsMode: DnsMode = DnsMode.PROXY,
    val udpOverSocks: Boolean = false
)
