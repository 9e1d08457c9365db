package com.mivano

import com.mivano.utils.VpnInternetProbe

/** Проверка доступа в интернет через VPN-туннель для заданного сценария. */
class ThroughVpnProbeJob(
    private val activity: MainActivity,
    private val scenario: String
) {
    /**
     * Passes the application context, not the activity itself, to the probe.
     */
    suspend operator fun invoke(): Boolean =
        VpnInternetProbe.probeThroughVpn(activity.applicationContext, scenario)
}
