package com.mivano.vpn

/**
 * currentOutbound defaults to an empty string, so callers may omit it.
 */
data class CoreStatus(
    val connected: Boolean,
    val uplinkTotal: Long,
    val downlinkTotal: Long,
    val uplinkSpeed: Long,
    val downlinkSpeed: Long,
    val currentOutbound: String = ""
)
