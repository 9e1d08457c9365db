/*
 * Reacts to changes in the VPN internet-ready flag. Every emission first cancels the activity's
 * monitor, primary-recovery and periodic probe jobs, so work from the previous state is stopped.
 * False clears the ready state, the check UI and the failure counters. True starts
 * primary-endpoint recovery when failover is on the secondary endpoint, then schedules periodic
 * probing.
 */
package com.mivano

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class InternetReadyCollector(
    private val activity: MainActivity,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(ready: Boolean) {
        activity.mainProcessMonitorJob?.cancel()
        activity.mainProcessMonitorJob = null
        activity.primaryRecoveryProbeJob?.cancel()
        activity.primaryRecoveryProbeJob = null
        activity.internetProbePeriodicJob?.cancel()
        activity.internetProbePeriodicJob = null
        if (!ready) {
            activity.vpnInternetReady.value = false
            activity.resetInternetCheckUi()
            activity.internetProbeFailStreak = 0
            activity.autoInternetRecoveryRotates = 0
            return
        }
        if (activity.prefs.failoverActiveEndpoint == "secondary") {
            activity.primaryRecoveryProbeJob =
                scope.launch { activity.recoverPrimaryEndpointIfNeeded() }
        }
        activity.scheduleInternetProbePeriodic()
    }
}
