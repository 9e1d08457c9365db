/*
 * Answers libbox DNS requests through a non-VPN network so queries avoid the tunnel. Both entry
 * points first score every network and pick the best. exchange forwards a raw wire message over
 * UDP to that network's DNS servers through UdpDnsClient. lookup resolves a name with the
 * network's own resolver on a shared thread pool and, if that gives nothing, falls back to
 * UdpDnsClient. Every path reports to ExchangeContext exactly once: EINVAL for empty input, ENOENT
 * for any other failure, otherwise rawSuccess or success. The atomic budgets cap success logging
 * across threads, while failures are always logged.
 */
package com.mivano.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.system.OsConstants
import com.mivano.debug.AgentDebugLog
import com.mivano.utils.VpnSecureLog
import com.mivano.vpn.core.libbox.ExchangeContext
import com.mivano.vpn.core.libbox.LocalDNSTransport
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Local DNS transport for libbox: resolves queries through the underlying network outside the VPN.
 * The raw path `exchange(ExchangeContext, ByteArray)` forwards the DNS message over UDP through the chosen network.
 */
class AndroidLocalDnsTransport(
    context: Context,
    private val logUserUuid: String? = null,
) : LocalDNSTransport {

    /**
     * Only the application context is kept, not the context passed in.
     */
    private val app = context.applicationContext

    /**
     * Each budget is per instance and drops by one per success log; once it reaches zero those
     * logs stop, and the counter keeps going negative.
     */
    private val selectLogBudget = AtomicInteger(5)
    private val lookupOkLogBudget = AtomicInteger(8)
    private val lookupPathLogBudget = AtomicInteger(12)
    private val exchangeLogBudget = AtomicInteger(20)

    private fun selectUnderlyingNetwork(cm: ConnectivityManager): Network? {
        val candidates = cm.allNetworks
        val scored = ArrayList<Pair<Network, Int>>()
        // Internet-capable networks that are not VPNs are scored; the highest score is picked.
        for (network in candidates) {
            val caps = cm.getNetworkCapabilities(network) ?: continue
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            // Example: validated Wi-Fi with NOT_VPN scores 4+2+2=8, and validated cellular with
            // NOT_VPN scores 4+2+1=7, so Wi-Fi wins; unvalidated Wi-Fi without NOT_VPN scores only
            // 2.
            var score = 0
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                score += 4
            }
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                score += 2
            }
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                score += 2
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                score += 1
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                score += 2
            }
            scored.add(network to score)
        }
        // On a tie, maxByOrNull keeps the first network in allNetworks order.
        val best = scored.maxByOrNull { it.second }?.first
        // A null pick is always logged. Because of the short-circuit, the budget is decremented
        // only when a network was found.
        if (best == null || selectLogBudget.getAndDecrement() > 0) {
            AgentDebugLog.log(
                app,
                "H1",
                "AndroidLocalDnsTransport.selectUnderlyingNetwork",
                "result",
                mapOf(
                    "allNetworks" to candidates.size,
                    "scoredCandidates" to scored.size,
                    "bestScore" to (scored.maxOfOrNull { it.second } ?: -1),
                    "pickedNonNull" to (best != null),
                ),
            )
        }
        return best
    }

    private fun forwardExchange(
        network: Network,
        connectivity: ConnectivityManager,
        query: ByteArray,
    ): ByteArray? {
        // Missing link properties give an empty server list, and null entries are dropped.
        val linkDns =
            connectivity.getLinkProperties(network)?.dnsServers?.filterNotNull().orEmpty()
        val out = UdpDnsClient.forwardWireQuery(network, query, linkDns, 4500)
        // A null response is always logged; successful exchanges are logged only while the budget
        // lasts.
        if (out == null) {
            AgentDebugLog.log(
                app,
                "H23",
                "AndroidLocalDnsTransport.exchange",
                "raw_fail",
                mapOf("qLen" to query.size.toString()),
            )
        } else if (exchangeLogBudget.getAndDecrement() > 0) {
            AgentDebugLog.log(
                app,
                "H23",
                "AndroidLocalDnsTransport.exchange",
                "raw_ok",
                mapOf("qLen" to query.size.toString(), "rLen" to out.size.toString()),
            )
        }
        return out
    }

    override fun raw(): Boolean = true

    override fun exchange(exchangeContext: ExchangeContext, message: ByteArray) {
        // An empty message is rejected with EINVAL before any network work.
        if (message.isEmpty()) {
            exchangeContext.errnoCode(OsConstants.EINVAL)
            return
        }
        val cm =
            app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is chosen per query, so a switch between Wi-Fi and cellular takes effect on
        // the next request.
        val underlying = selectUnderlyingNetwork(cm)
        if (underlying == null) {
            AgentDebugLog.log(
                app,
                "H23",
                "AndroidLocalDnsTransport.exchange",
                "no_underlying_net",
                mapOf("qLen" to message.size.toString()),
            )
            exchangeContext.errnoCode(OsConstants.ENOENT)
            return
        }
        val resp = forwardExchange(underlying, cm, message)
        if (resp != null) {
            exchangeContext.rawSuccess(resp)
        } else {
            // A forward that returns null is reported as ENOENT, the same code as having no
            // network.
            exchangeContext.errnoCode(OsConstants.ENOENT)
        }
    }

    override fun lookup(exchangeContext: ExchangeContext, networkTag: String, domain: String) {
        val trimmed = domain.trim()
        if (trimmed.isEmpty()) {
            exchangeContext.errnoCode(OsConstants.EINVAL)
            return
        }
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val underlying = selectUnderlyingNetwork(cm)
        if (underlying == null) {
            AgentDebugLog.log(
                app,
                "H1",
                "AndroidLocalDnsTransport.lookup",
                "no_underlying_net",
                mapOf("domain" to trimmed.take(120)),
            )
            VpnSecureLog.e(
                "local_dns: no underlying network (OEM may omit NOT_VPN); domain=${trimmed.take(80)}",
                logUserUuid,
            )
            // With no usable network the lookup ends here with ENOENT.
            exchangeContext.errnoCode(OsConstants.ENOENT)
            return
        }
        try {
            val linkDns =
                cm.getLinkProperties(underlying)?.dnsServers?.filterNotNull().orEmpty()
            // The network's system resolver first; if it finds nothing, the link's DNS servers are asked over UDP.
            var addrs = resolveWithShortDeadline(underlying, trimmed)
            // An empty list also covers a timeout or a resolver error, since
            // resolveWithShortDeadline turns both into an empty list.
            if (addrs.isEmpty()) {
                if (lookupPathLogBudget.getAndDecrement() > 0) {
                    AgentDebugLog.log(
                        app,
                        "H21",
                        "AndroidLocalDnsTransport.lookup",
                        "udp_fallback",
                        mapOf("domain" to trimmed.take(80)),
                    )
                }
                addrs = UdpDnsClient.resolveIpv4First(underlying, trimmed, 2800, linkDns)
            }
            // IPv4 addresses come first, and order is kept inside each group; for example [v6 A,
            // v4 B, v4 C] becomes "B C A".
            val v4 = addrs.filterIsInstance<Inet4Address>()
            val other = addrs.filterNot { it is Inet4Address }
            val ordered = v4 + other
            // The result is handed to libbox as one space-separated string of address literals.
            val line =
                ordered.joinToString(" ") { a -> a.hostAddress?.trim().orEmpty() }.trim()
            // No usable address text means ENOENT rather than an empty success.
            if (line.isEmpty()) {
                AgentDebugLog.log(
                    app,
                    "H1",
                    "AndroidLocalDnsTransport.lookup",
                    "empty_addr_line",
                    mapOf("domain" to trimmed.take(80)),
                )
                exchangeContext.errnoCode(OsConstants.ENOENT)
            } else {
                if (lookupOkLogBudget.getAndDecrement() > 0) {
                    AgentDebugLog.log(
                        app,
                        "H17",
                        "AndroidLocalDnsTransport.lookup",
                        "ok_sync",
                        mapOf(
                            "domain" to trimmed.take(80),
                            "n" to addrs.size.toString(),
                        ),
                    )
                }
                exchangeContext.success(line)
            }
        } catch (e: Exception) {
            AgentDebugLog.log(
                app,
                "H1",
                "AndroidLocalDnsTransport.lookup",
                "fail",
                mapOf(
                    "class" to e.javaClass.simpleName,
                    "msg" to e.message.orEmpty().take(120),
                ),
            )
            exchangeContext.errnoCode(OsConstants.ENOENT)
        }
    }

    private fun resolveWithShortDeadline(network: Network, hostname: String): List<InetAddress> {
        // The blocking getAllByName runs on the pool so the caller waits at most 2800 ms.
        val f = dnsTimeoutExecutor.submit(
            Callable {
                network.getAllByName(hostname).toList()
            },
        )
        return try {
            f.get(2800, TimeUnit.MILLISECONDS)
        } catch (_: Exception) {
            // On timeout, interruption or a lookup failure wrapped in the future, the task is
            // cancelled with interrupt and an empty list is returned.
            f.cancel(true)
            emptyList()
        }
    }

    companion object {
        /**
         * One cached pool is shared by all instances; it starts threads on demand and reuses idle
         * ones.
         */
        private val dnsTimeoutExecutor: ExecutorService = Executors.newCachedThreadPool()
    }
}
