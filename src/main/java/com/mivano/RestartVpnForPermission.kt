/*
 * Stops and then restarts the VPN, returning the manager's start result to the caller.
 */
package com.mivano

import com.mivano.vpn.VpnStartResult

internal fun MainActivity.restartVpnForPermission(): VpnStartResult {
    vpnManager.stopVpn()
    return vpnManager.startVpn()
}
