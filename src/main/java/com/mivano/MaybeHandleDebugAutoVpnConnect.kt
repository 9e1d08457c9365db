/*
 * After a short delay, auto-connects the app's VPN only when no VPN is active or connecting, the
 * subscription is valid and internet is usable.
 */
package com.mivano

import kotlinx.coroutines.delay

internal suspend fun MainActivity.maybeHandleDebugAutoVpnConnect() {
    delay(1200L)
    // The 1200 ms wait may outlive the activity, so it is checked again.
    if (isFinishing || isDestroyed) return
    refreshSystemVpnSnapshot("debug_auto_vpn")
    val probe = probeSystemVpn()
    // Leave a system VPN owned by another app alone.
    if (probe?.ownerUid != null && probe.ownerUid != applicationInfo.uid) return
    val serviceRunning = isOurVpnServiceRunning()
    if (prefs.vpnActiveFlag || serviceRunning) return
    if (vpnManager.isConnected.value || vpnManager.isConnecting.value) return
    if (isSubscriptionExpired()) return
    if (!hasUsableInternetConnection()) return
    vpnUiConnectPending.value = true
    // If user consent is still needed, launch the prompt and stop here; otherwise connect
    // directly.
    val prepareIntent = resolveVpnPrepareIntentForUi()
    if (prepareIntent != null) {
        vpnPermissionLauncher.launch(prepareIntent)
        return
    }
    connectVpnAfterPermission()
}
