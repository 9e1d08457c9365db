/*
 * Adapts Network.getAllByName to OkHttp's Dns interface. A name that cannot be resolved throws
 * UnknownHostException, which OkHttp expects from lookup.
 */
package com.mivano.utils

import android.net.Network
import java.net.InetAddress
import okhttp3.Dns

/** DNS через заданную сеть [network], а не через сеть по умолчанию. */
class OwnedNetworkDns(private val network: Network) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = network.getAllByName(hostname).toList()
}
