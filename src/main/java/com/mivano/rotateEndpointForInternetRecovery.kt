/*
 * Runs the internet-recovery rotation of the VLESS endpoint from MainActivity. It passes the VPN
 * connection state, which is read once before the call.
 */
package com.mivano

internal suspend fun MainActivity.rotateEndpointForInternetRecovery() {
    val vpnOn = vpnManager.isConnected.value
    if (applyVlessEndpointRotation(
            vpnOn = vpnOn,
            isInternetRecovery = true,
        )
    ) {
        // The counters change only when a rotation was actually applied.
        autoInternetRecoveryRotates++
        internetProbeFailStreak = 0
    }
}
