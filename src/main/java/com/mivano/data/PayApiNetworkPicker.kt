/*
 * Finds a network that reaches the internet without a VPN. The blocking scan looks only at
 * networks known right now. The suspending wait tries that scan first, then registers a
 * NetworkCallback and returns the first network the system offers, or null when the timeout ends.
 * Every path out of the wait unregisters its callback.
 */
package com.mivano.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Выбор сети с интернетом вне VPN для pay API и платёжной страницы. */
object PayApiNetworkPicker {

    /** The first network that has internet and is not a VPN; null when there is none now. */
    fun firstInternetNetworkNotVpnTransport(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }

    /** Waits up to [timeoutMs] for a non-VPN network with internet; null on timeout. */
    suspend fun awaitNotVpnNetwork(context: Context, timeoutMs: Long): Network? {
        firstInternetNetworkNotVpnTransport(context)?.let { return it }
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // On timeout, withTimeoutOrNull cancels the inner wait, which runs the
        // invokeOnCancellation handler below.
        return withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine { cont ->
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        // Only the first network counts; the callback is dropped at once.
                        runCatching { cm.unregisterNetworkCallback(this) }
                        // The isActive check keeps a report that arrives after the timeout from
                        // resuming a finished continuation.
                        if (cont.isActive) cont.resume(network)
                    }
                }
                cm.registerNetworkCallback(request, callback)
                // This can unregister a second time after onAvailable already did. runCatching
                // swallows the platform's error for an unknown callback.
                cont.invokeOnCancellation { runCatching { cm.unregisterNetworkCallback(callback) } }
            }
        }
    }
}
