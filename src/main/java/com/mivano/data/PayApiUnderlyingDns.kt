/*
 * Resolves pay API hosts on the network held in PayApiForcedNetworkHolder, read on each lookup;
 * with none held, Dns.SYSTEM answers.
 */
package com.mivano.data

import com.mivano.utils.OwnedNetworkDns
import java.net.InetAddress
import okhttp3.Dns

/** DNS pay API: через сеть [PayApiForcedNetworkHolder], если она выбрана, иначе системный. */
object PayApiUnderlyingDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val net = PayApiForcedNetworkHolder.network ?: return Dns.SYSTEM.lookup(hostname)
        return OwnedNetworkDns(net).lookup(hostname)
    }
}
