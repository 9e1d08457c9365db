/*
 * While the sampler is armed, no stop is requested and the VPN flag is set, this task samples the
 * box-log tail on each run. It records file sizes, counts of vless-outbound and timeout lines, a
 * handshake check since core start and the last matching line under H6. It then reposts itself on
 * the main handler every 20 seconds until the shared tick reaches 15. runCatching swallows any
 * failure inside the sampling, so a failed tick still reschedules.
 */
package com.mivano.vpn

import com.mivano.debug.DebugA72881Log
import com.mivano.utils.VpnInternetProbe

/** VE-618: периодическая выборка хвоста box-лога (H6) в отладочный лог, пока VPN активен. */
class Ve618BoxLogSamplerTask(
    private val service: MivanoVpnService,
) : Runnable {

    override fun run() {
        // An early return here skips the repost below, so any failed guard ends the
        // self-rescheduling chain for good.
        if (!service.ve618BoxLogSamplerArmed || service.stopRequested || !service.prefs.vpnActiveFlag) return
        service.ve618BoxLogSamplerTick++
        runCatching {
            val primary = service.mivanoBoxLogPrimaryForCore()
            val cache = service.mivanoBoxLogPrimaryForCore()
            val chosen = service.resolveMivanoBoxLogFileForRead()
            // H6: одно чтение хвоста box-лога за тик.
            val tail = VpnInternetProbe.readBoxLogTailUtf8(service.applicationContext, maxTailBytes = 32_768).orEmpty()
            val tl = tail.lowercase()
            val vlessOut = tail.lineSequence().count { it.contains("outbound/vless[proxy]") }
            val dl =
                tail.lineSequence().count { l ->
                    l.contains("context deadline exceeded") || l.contains("connection timed out")
                }
            val hs = VpnInternetProbe.boxLogHasHandshakeOkSinceCore(service.applicationContext, service.lastVpnCoreStartedAtMs)
            val lastHit =
                tail
                    .lineSequence()
                    .lastOrNull { line ->
                        val l = line.lowercase()
                        // lastHit keeps the last tail line that holds any of these markers, cut to
                        // 220 characters, or is empty when no line matches.
                        l.contains("vless") ||
                            l.contains("203.0.113.151") ||
                            l.contains("deadline") ||
                            l.contains("handshake") ||
                            l.contains("outbound/vless")
                    }?.take(220)
                    .orEmpty()
            DebugA72881Log.log(
                service.applicationContext,
                "a72881-ve618",
                "H6",
                "MivanoVpnService.armAgentBoxLogSamplerVe618",
                "box_log_tick",
                mapOf(
                    Pair("tick", service.ve618BoxLogSamplerTick.toString()),
                    Pair("primary_len", primary.length().toString()),
                    Pair("cache_len", (if (cache.isFile) cache.length() else 0L).toString()),
                    Pair("chosen", chosen.name.take(24)),
                    Pair("chosen_len", chosen.length().toString()),
                    Pair("vless_out", vlessOut.toString()),
                    Pair("deadlines", dl.toString()),
                    Pair("handshake_ok", hs.toString()),
                    Pair("last_hit", lastHit),
                ),
            )
        }
        // The tick is bumped before this check, so with a tick starting at 0, runs 1 to 15 execute
        // and only the 15th posts no follow-up.
        if (service.ve618BoxLogSamplerTick < 15) {
            service.mainHandler.postDelayed(this, 20_000L)
        }
    }
}
