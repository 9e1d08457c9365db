/*
 * Snapshot of the core's run state, traffic totals, speeds and outbound.
 */
package com.mivano.vpn

data class CoreStatus(
    val isRunning: Boolean,
    val uploadTotal: Long,
    val downloadTotal: Long,
    val uploadSpeed: Long,
    val downloadSpeed: Long,
    val currentOutbound: String = ""
)
