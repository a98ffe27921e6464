/*
 * Names the two proxy protocols a profile's type field can take.
 */
package tech.valtetro.freeproxy.data.model

enum class ProxyType { HTTP, SOCKS5 }
