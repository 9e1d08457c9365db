/*
 * While the VPN stays connected, this waits 75 seconds per round and probes whether the primary
 * endpoint has recovered for the stored user; when it has, it stops the tunnel and reconnects.
 */
package com.mivano

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.runConnectionRecoveryLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        if (!vpnManager.isConnected.value) break
        delay(75_000)
        // With no stored user the probe is skipped, but the loop keeps running and waits again.
        val uuid = prefs.userUuid ?: continue
        // A probe that throws counts as not recovered.
        val primaryOk = runCatching { repository.probePrimaryRecovery(uuid) }.getOrDefault(false)
        if (primaryOk) {
            // Restart the tunnel once the primary endpoint answers again
            vpnManager.stopVpn()
            delay(1_100)
            connectVpnAfterPermission()
        }
    }
}
