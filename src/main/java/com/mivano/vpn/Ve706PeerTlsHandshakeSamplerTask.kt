/*
 * While the VPN is active, this task scans the box log for peer TLS handshake statistics on each
 * run. Each run first checks that the sampler is armed, no stop is requested and the VPN flag is
 * set, then bumps the service's shared tick. It writes the stats, the uptime since core start and
 * two service mode flags as an NDJSON debug record, plus a one-line OffLog summary. runCatching
 * swallows any failure in that work. The task then reposts itself on the main handler every 5
 * seconds until the tick reaches 48.
 */
package com.mivano.vpn

import com.mivano.utils.OffLog
import com.mivano.utils.VpnInternetProbe

/** VE-706: периодическая телеметрия P8/P9 + цепочка 443 → CDN. */
class Ve706PeerTlsHandshakeSamplerTask(
    private val service: MivanoVpnService,
) : Runnable {

    override fun run() {
        if (!service.ve706PeerTlsSamplerArmed || service.stopRequested || !service.prefs.vpnActiveFlag) return
        service.ve706PeerTlsSamplerTick++
        runCatching {
            val stats = VpnInternetProbe.scanVe706PeerTlsHandshakeStats(service.applicationContext)
            // Uptime is clamped at zero when the recorded start is ahead of the clock, then
            // floored to whole seconds, e.g. 12,999 ms gives 12.
            val uptimeSec = (System.currentTimeMillis() - service.lastVpnCoreStartedAtMs).coerceAtLeast(0L) / 1000L
            service.appendDebugSessionNdjson(
                "H-VE706-P8P9",
                "MivanoVpnService.armVe706PeerTlsHandshakeSampler",
                "ve706_box_log_tick",
                mapOf(
                    Pair("tick", service.ve706PeerTlsSamplerTick.toString()),
                    Pair("uptime_sec", uptimeSec.toString()),
                    Pair("p9_mtproto", stats.p9Mtproto.toString()),
                    Pair("p9_bulk", stats.p9Bulk.toString()),
                    Pair("p8_mtproto", stats.p8Mtproto.toString()),
                    Pair("p8_bulk", stats.p8Bulk.toString()),
                    Pair("p2_fail", stats.p2Fail.toString()),
                    Pair("match_cdn_bulk", stats.matchCdnBulk.toString()),
                    Pair("match_dc443_mt", stats.matchDc443Mtproto.toString()),
                    Pair("open_bulk_fail", stats.openBulkFail.toString()),
                    Pair("last_p9_read", stats.lastP9ReadTotal.take(8)),
                    Pair("last_p8_read", stats.lastP8ReadTotal.take(8)),
                    Pair("last_p9_tail", stats.lastP9.take(120)),
                    Pair("last_p8_tail", stats.lastP8.take(120)),
                    Pair("last_match_bulk", stats.lastMatchBulk.take(80)),
                    Pair("last_match_dc443", stats.lastMatchDc443.take(80)),
                    Pair("hybrid", service.isTelegramHybridUploadViaTcpRealityVe657().toString()),
                    Pair("ve701", service.isHybridDc443RealityUploadViaPayApiVe701().toString()),
                    Pair("server_haproxy_expect", "realityin_tcp_24980"),
                ),
                runIdValue = "2749d2",
            )
            OffLog.i(
                "mivano",
                "VE706: tick=${service.ve706PeerTlsSamplerTick} " +
                    "P9 mt=${stats.p9Mtproto} bulk=${stats.p9Bulk} " +
                    "P8 mt=${stats.p8Mtproto} bulk=${stats.p8Bulk} " +
                    "match_bulk=${stats.matchCdnBulk} dc443=${stats.matchDc443Mtproto} " +
                    "last_p8_read=${stats.lastP8ReadTotal}",
            )
        }
        // The tick is bumped before this check, so the run that brings it to 48 posts nothing
        // further. Together with the early return above, this bounds the chain even when every
        // scan fails.
        if (service.ve706PeerTlsSamplerTick < 48) {
            service.mainHandler.postDelayed(this, 5_000L)
        }
    }
}
