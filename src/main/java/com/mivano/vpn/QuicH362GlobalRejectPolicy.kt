/*
 * Returns true only with the opt-out off, a non-blank proxy tag, and vless over xhttp, matched
 * ignoring case and outer spaces.
 */
package com.mivano.vpn

object QuicH362GlobalRejectPolicy {
    fun enabledForVlessXhttp(
        allowQuicUdpOutOptOut: Boolean,
        proxyTag: String,
        outboundType: String,
        transportType: String?,
    ): Boolean {
        if (allowQuicUdpOutOptOut) return false
        if (proxyTag.isBlank()) return false
        if (outboundType.trim().lowercase() != "vless") return false
        // A null transport yields false.
        val tt = transportType?.trim()?.lowercase() ?: return false
        return tt == "xhttp"
    }
}
