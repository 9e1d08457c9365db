/*
 * Wraps the connectivity manager's capability lookup as a function; it returns null for a network
 * the manager does not know.
 */
package com.mivano.vpn

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/** [ConnectivityManager.getNetworkCapabilities] lookup for the MTU-cache network key. */
internal class UsableNetworkCapsLookup(
    private val connectivityManager: ConnectivityManager,
) : (Network) -> NetworkCapabilities? {
    override fun invoke(it: Network): NetworkCapabilities? =
        connectivityManager.getNetworkCapabilities(it)
}
