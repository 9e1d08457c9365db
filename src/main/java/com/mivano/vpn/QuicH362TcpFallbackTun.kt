package com.mivano.vpn

import java.io.File

/**
 * TUN capture decisions for the H362 case: a global UDP/443 reject while the proxy does not carry UDP.
 *
 * The mixed-stack preference is stored as the flag file `filesDir/h362_tcp_fallback_prefer_mixed_tun.enable`.
 */
object QuicH362TcpFallbackTun {

    const val INCLUDE_ALL_NETWORKS_OPT_IN = "vpn_include_all_networks.enable"

    const val INCLUDE_ALL_NETWORKS_OPT_OUT = "vpn_include_all_networks.disable"

    const val PREFER_MIXED_STACK_FLAG = "h362_tcp_fallback_prefer_mixed_tun.enable"

    /**
     * This is true only when H362 rejects UDP/443 and the proxy cannot carry UDP.
     */
    fun needsOemFullTunnelCapture(h362GlobalReject: Boolean, proxySupportsUdp: Boolean): Boolean =
        h362GlobalReject && !proxySupportsUdp

    fun shouldIncludeAllNetworks(h362GlobalReject: Boolean, proxySupportsUdp: Boolean): Boolean =
        needsOemFullTunnelCapture(h362GlobalReject, proxySupportsUdp)

    fun shouldPreferMixedStack(h362GlobalReject: Boolean, proxySupportsUdp: Boolean): Boolean =
        needsOemFullTunnelCapture(h362GlobalReject, proxySupportsUdp)

    /**
     * Only an existing regular file counts. Its content is ignored.
     */
    fun preferMixedStackFromFlag(filesDir: File): Boolean =
        File(filesDir, PREFER_MIXED_STACK_FLAG).isFile

    /**
     * TUN stack to use for the H362 fallback case; null when no override is needed.
     */
    fun preferredTunStack(h362GlobalReject: Boolean, proxySupportsUdp: Boolean): String? =
        when {
            // Any case that needs full capture gets "gvisor". Otherwise the result is null.
            shouldIncludeAllNetworks(h362GlobalReject, proxySupportsUdp) -> "gvisor"
            shouldPreferMixedStack(h362GlobalReject, proxySupportsUdp) -> "mixed"
            else -> null
        }

    /**
     * Failures are swallowed, and repeating a call with the same value changes nothing.
     */
    fun syncPreferMixedStackFlag(filesDir: File, enabled: Boolean) {
        val f = File(filesDir, PREFER_MIXED_STACK_FLAG)
        if (enabled) {
            if (!f.isFile) runCatching { f.createNewFile() }
        } else {
            runCatching { if (f.isFile) f.delete() }
        }
    }
}
