/*
 * Lists the two DNS choices a profile can hold: proxied or direct.
 */
package tech.valtetro.freeproxy.data.model

enum class DnsMode { PROXY, DIRECT }
