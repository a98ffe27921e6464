package tech.valtetro.freeproxy.vpn

import tech.valtetro.freeproxy.vpn.net.SessionKey

class AppResolver {
    /**
     * Both arguments are ignored, so callers must cope with a null owner.
     */
    fun resolve(protocol: Int, key: SessionKey): String? {
        // The owning app is never resolved; callers always get null.
        return null
    }
}
