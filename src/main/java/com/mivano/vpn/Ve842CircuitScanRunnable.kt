/*
 * A self-rescheduling main-thread tick: each run starts a daemon worker thread and reposts itself
 * after 10 seconds. It keeps going until the health ticker is disabled, a stop begins, or the
 * active flag clears.
 */
package com.mivano.vpn

/** Periodic ve842 upload-storm scan plus ve867/ve955 soft-recycle checks on a daemon thread. */
class Ve842CircuitScanRunnable(
    private val service: MivanoVpnService,
) : Runnable {
    companion object {
        fun runCircuitScanChecks(service: MivanoVpnService) {
            service.maybeVe842ScanUploadStormAndOpenCircuit()
            service.maybeVe867TgDcUploadStormSoftRecycle()
            service.maybeVe955TgDcStaleSoftRecycle()
        }
    }

    override fun run() {
        // Returning without reposting ends the loop, so something must post the runnable again to
        // restart it.
        if (!service.vpnHealthTickerEnabled || service.stopInProgress || !service.prefs.vpnActiveFlag) {
            return
        }
        Thread(VpnServiceTask(service, 12), "ve842-circuit-scan").apply {
            isDaemon = true
            start()
        }
        service.mainHandler.postDelayed(this, 10_000L)
    }
}
