package com.mivano

import android.widget.Toast

/** Stops the VPN if it was connected, otherwise reports the changed IP. */
internal fun MainActivity.vpnRotationFollowUp(wasConnected: Boolean) {
    if (wasConnected) {
        vpnManager.stopVpn()
    } else {
        // The success toast appears only when wasConnected is false.
        Toast.makeText(this, R.string.change_ip_ok, Toast.LENGTH_SHORT).show()
    }
}
