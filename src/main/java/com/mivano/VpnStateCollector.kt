/*
 * Draws each combined VPN state, made of the connected flag, the connecting flag and the status
 * text, onto the main screen. The button, icon image, tint and alpha follow the two flags. While
 * connected, the country and server IP lines come from cached preferences, and a
 * connection-details refresh is started. Those lines are cleared and the refresh job is cancelled
 * only when the preference flag, the manager's connecting flag and the service check all show the
 * tunnel is down.
 */
package com.mivano

import android.content.res.ColorStateList
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.FlowCollector

class VpnStateCollector(
    private val activity: MainActivity,
) : FlowCollector<Triple<Boolean, Boolean, String>> {
    override suspend fun emit(value: Triple<Boolean, Boolean, String>) {
        val isConnected = value.first
        val isConnecting = value.second
        val statusText = value.third
        activity.binding.vpnButton.isActivated = isConnected
        activity.binding.vpnIcon.setImageResource(if (isConnected) R.drawable.ic_vpn_on else R.drawable.ic_vpn_off)
        val iconColorRes = if (isConnected) R.color.ral_6018 else R.color.primary
        activity.binding.vpnIcon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, iconColorRes))
        // Half opacity marks a connect in progress; connected wins, so true for both flags still
        // gives full opacity.
        activity.binding.vpnIcon.alpha = if (isConnecting && !isConnected) 0.5f else 1f
        activity.binding.statusText.text = statusText

        if (isConnected) {
            // Trimmed so that a cached value of only spaces counts as empty in the checks below.
            val country = activity.prefs.lastServerCountry.trim()
            val ip = activity.prefs.lastServerIpForCountry.trim()
            activity.logUiVpnState(
                "observer_connected",
                mapOf(
                    "cachedCountry" to country,
                    "cachedIp" to ip,
                    "statusText" to statusText,
                    "oem" to Build.MANUFACTURER.take(16),
                ),
            )
            // An empty cached country shows the dash string in place of a name.
            activity.binding.countryText.text = if (country.isNotEmpty()) {
                "${activity.getString(R.string.connection_country)}: $country"
            } else {
                "${activity.getString(R.string.connection_country)}: ${activity.getString(R.string.dash)}"
            }
            // A blank IP is passed as null, the same value the disconnected branch uses.
            activity.binding.serverIpText.text = activity.buildServerIpLine(ip.takeIf { it.isNotEmpty() })
            activity.refreshConnectionDetailsAsync()
        } else if (!activity.prefs.vpnActiveFlag && !activity.vpnManager.isConnecting.value &&
            !activity.isOurVpnServiceRunning()
        ) {
            // Reached only when not connected and all three signals agree the tunnel is down; if
            // any of them says otherwise, the last country and IP stay on screen.
            activity.connectionDetailsRefreshJob?.cancel()
            activity.binding.countryText.text =
                "${activity.getString(R.string.connection_country)}: ${activity.getString(R.string.dash)}"
            activity.binding.serverIpText.text = activity.buildServerIpLine(null)
        }
    }
}
