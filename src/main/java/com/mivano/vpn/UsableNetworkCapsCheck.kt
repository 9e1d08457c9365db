/*
 * Both capabilities are required, so a VPN network with internet access still fails because it
 * lacks NOT_VPN.
 */
package com.mivano.vpn

import android.net.NetworkCapabilities

/** True for an internet-capable, non-VPN network. */
internal object UsableNetworkCapsCheck : (NetworkCapabilities) -> Boolean {
    override fun invoke(it: NetworkCapabilities): Boolean =
        it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
}
