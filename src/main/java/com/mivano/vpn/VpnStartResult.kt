/*
 * Sealed set of outcomes of VpnManager.startVpn, of which only Success means the tunnel was
 * started.
 */
package com.mivano.vpn

/** Outcome of [VpnManager.startVpn]. */
sealed class VpnStartResult {
    object Success : VpnStartResult()
    object NoConfig : VpnStartResult()
    /** The system VPN consent dialog has to be shown first. */
    object VpnPermissionPending : VpnStartResult()
    class ForegroundServiceFailed(val message: String?) : VpnStartResult()
}
