/*
 * After a 15-second head start, this calls h51MainProcessNetworkTick every 60 seconds until the
 * VPN disconnects or the scope is cancelled.
 */
package com.mivano

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MainActivity.runNetworkTickLoop(scope: CoroutineScope) {
    delay(15_000)
    while (scope.isActive) {
        // The check comes before the tick, so no tick runs after a disconnect has been seen.
        if (!vpnManager.isConnected.value) break
        h51MainProcessNetworkTick()
        delay(60_000)
    }
}
