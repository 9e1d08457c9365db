/*
 * Continues the VPN connection by delegating to connectVpnAfterPermission on the activity.
 */
package com.mivano

internal suspend fun MainActivity.connectVpnAfterPermissionResult() {
    connectVpnAfterPermission()
}
