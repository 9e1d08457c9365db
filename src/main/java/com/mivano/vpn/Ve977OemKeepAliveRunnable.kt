/*
 * A self-rescheduling main-thread keepalive: each tick picks its next interval from screen state
 * and probe freshness, refreshes the notification, writes a debug record, and may start a daemon
 * thread; runOemKeepAliveProbe runs and logs the delay probe.
 */
package com.mivano.vpn

import android.os.Build

import com.mivano.utils.Debug7ceeaLog
import com.mivano.utils.OemVpnCompatVe977
import com.mivano.utils.TrafficErrorLog

/**
 * ve977/ve981 OEM keepalive tick: refreshes the foreground notification and runs the Clash
 * delay probe unless the screen is off and the last successful probe is still fresh.
 */
class Ve977OemKeepAliveRunnable(
    private val service: MivanoVpnService,
) : Runnable {
    companion object {
        /**
         * A null delay is logged as the text null, and the manufacturer name is cut to 24
         * characters.
         */
        fun runOemKeepAliveProbe(service: MivanoVpnService) {
            val delayMs =
                service.runClashOutboundDelayProbe(
                    "ve977_oem_keepalive",
                    "https://www.google.com/generate_204",
                    "VE977",
                    "generate_204",
                )
            TrafficErrorLog.logEvent(
                service.applicationContext,
                "ve977_oem_keepalive",
                mapOf(
                    "oem" to Build.MANUFACTURER.take(24),
                    "delay_ms" to (delayMs?.toString() ?: "null"),
                    "ve981" to "1",
                ),
            )
        }
    }

    override fun run() {
        // Returning here posts nothing, so the loop stays stopped until it is posted again.
        if (!service.vpnHealthTickerEnabled || service.stopInProgress || !service.prefs.vpnActiveFlag) {
            return
        }
        // On devices that don't need aggressive keepalive, the tick does no work but keeps
        // checking every 10 minutes.
        if (!OemVpnCompatVe977.needsAggressiveVpnKeepAlive()) {
            service.mainHandler.postDelayed(this, 600_000L)
            return
        }
        val ctx = service.applicationContext
        val screenOn = OemVpnCompatVe977.isScreenInteractive(ctx)
        val freshMaxMs = OemVpnCompatVe977.clashDelayFreshMaxAgeMs()
        // Zero means no success yet, so it is never fresh; with a 60000 ms limit, a success 45000
        // ms ago is fresh and one 70000 ms ago is not.
        val clashProbeFresh =
            service.lastClashDelaySuccessWallMs > 0L &&
                (System.currentTimeMillis() - service.lastClashDelaySuccessWallMs) < freshMaxMs
        // The probe is skipped only when the screen is off and the result is fresh; with the
        // screen on it always runs.
        val skipClashDelayProbe = !screenOn && clashProbeFresh
        val intervalMs =
            OemVpnCompatVe977.keepAliveIntervalMs(
                service.applicationContext,
                !screenOn,
                clashProbeFresh,
            )
        val lightRefresh =
            OemVpnCompatVe977.preferLightForegroundRefresh(
                service.applicationContext,
                !screenOn,
                clashProbeFresh,
            )
        // runCatching swallows refresh failures, so the debug record and rescheduling below still
        // happen.
        if (lightRefresh) {
            runCatching { service.refreshVpnForegroundNotificationLight() }
        } else {
            runCatching {
                service.updateVpnForegroundNotification(MivanoVpnService.ForegroundVpnState.CONNECTED)
            }
        }
        Debug7ceeaLog.append(
            service.applicationContext,
            "H-BAT",
            "MivanoVpnService.ve977OemKeepAlive",
            "ve981_oem_keepalive_tick",
            mapOf(
                "light_refresh" to lightRefresh.toString(),
                "interval_ms" to intervalMs.toString(),
                "screen_on" to screenOn.toString(),
                "skip_clash" to skipClashDelayProbe.toString(),
                "clash_fresh" to clashProbeFresh.toString(),
                "battery_exempt" to
                    OemVpnCompatVe977.isIgnoringBatteryOptimizations(service.applicationContext)
                        .toString(),
            ),
            "ve981",
        )
        if (!skipClashDelayProbe) {
            // The work starts on a daemon thread, so it does not block the main handler or keep
            // the process alive.
            Thread(VpnServiceTask(service, 13), "ve977-oem-keepalive").apply {
                isDaemon = true
                start()
            }
        }
        service.mainHandler.postDelayed(this, intervalMs)
    }
}
