/*
 * Handles one tap on the main VPN button of MainActivity by reading every available sign of VPN
 * state. It then does one of three things: it stops our VPN, it refuses because another app owns
 * the VPN, or it runs the connect checks and starts a connect. All state lives on the activity.
 * The probe, the service check, the stored active flag and the manager and UI pending flows feed
 * the decision, and the job writes back vpnUiConnectPending and lastUserVpnStopAtMs. The snapshot
 * refresh runs before anything is read.
 */
package com.mivano

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.mivano.debug.DebugF88e72Log
import com.mivano.debug.Ve892DiagLog
import com.mivano.debug.VpnPowerDiagLog
import com.mivano.utils.Debug7ceeaLog

/**
 * Обработка нажатия главной кнопки VPN: остановка активного подключения или запуск нового.
 */
class VpnButtonClickJob(
    private val activity: MainActivity
) {
    /**
     * Decides whether a tap stops or starts the VPN. A VPN owned by another app blocks both.
     */
    suspend operator fun invoke() {
        activity.refreshSystemVpnSnapshot("click_snapshot")
        // The probe may be null, and then the session id and owner uid are both null, so the
        // other-VPN branch cannot fire.
        val probe = activity.probeSystemVpn()
        val observedSessionId = probe?.sessionId
        val ownerUid = probe?.ownerUid
        val ourUid = activity.applicationInfo.uid
        // serviceRunning does not feed shouldStopVpn. It only matters in the fallback stop inside
        // the else branch and in the logs.
        val serviceRunning = activity.isOurVpnServiceRunning()
        val prefFlag = activity.prefs.vpnActiveFlag
        // A null ownerUid never equals ourUid, so with no probe result this is false.
        val systemOurVpn = ownerUid == ourUid
        // Another app's VPN is active: warn the user and change nothing.
        if (observedSessionId != null && ownerUid != null && ownerUid != ourUid) {
            // Example: a probe with a session id and an owner uid different from ours shows this
            // toast. If the session id is null, the tap falls through even with a foreign owner.
            Toast.makeText(
                activity,
                "Активен другой VPN: $observedSessionId",
                Toast.LENGTH_SHORT
            ).show()
            // This returns before any diagnostic logging, so this case leaves no decision entry.
            return
        }
        // Any single sign that our VPN is up or starting makes the tap a stop. Counting the
        // pending flag lets a second tap cancel a connect still in progress.
        val shouldStopVpn = prefFlag
            || activity.vpnManager.isConnected.value
            || activity.vpnManager.isConnecting.value
            || activity.vpnUiConnectPending.value
            || systemOurVpn
        // Only logged, never used in the decision. Any failure reading networks counts as false.
        val hasVpnTransport = try {
            // This is true when any network reports the VPN transport, whichever app owns it.
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.allNetworks.any { net ->
                cm.getNetworkCapabilities(net)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
        } catch (_: Throwable) {
            false
        }
        // The log maps read the flows again rather than reuse the values behind shouldStopVpn, so
        // a flow that changed in between is logged with its newer value. Only this entry carries
        // probeNull and lastSystemVpn.
        Debug7ceeaLog.append(
            activity.applicationContext,
            hypothesisId = "H6-BTN",
            location = "MainActivity.vpnButton.onClick",
            message = "vpn_button_decision",
            data = mapOf(
                "shouldStop" to shouldStopVpn.toString(),
                "systemOurVpn" to systemOurVpn.toString(),
                "hasVpnTransport" to hasVpnTransport.toString(),
                "serviceRunning" to serviceRunning.toString(),
                "prefFlag" to prefFlag.toString(),
                "uiConnected" to activity.vpnManager.isConnected.value.toString(),
                "uiConnecting" to activity.vpnManager.isConnecting.value.toString(),
                "uiPending" to activity.vpnUiConnectPending.value.toString(),
                "probeNull" to (probe == null).toString(),
                "lastSystemVpn" to activity.lastSystemVpnConnected.toString()
            ),
            runId = "ve990-stop"
        )
        VpnPowerDiagLog.log(
            activity.applicationContext,
            hypothesisId = "H-OFF",
            location = "MainActivity.vpnButton.onClick",
            message = "vpn_button_decision",
            data = mapOf(
                "shouldStop" to shouldStopVpn.toString(),
                "systemOurVpn" to systemOurVpn.toString(),
                "hasVpnTransport" to hasVpnTransport.toString(),
                "serviceRunning" to serviceRunning.toString(),
                "prefFlag" to prefFlag.toString(),
                "uiConnected" to activity.vpnManager.isConnected.value.toString(),
                "uiConnecting" to activity.vpnManager.isConnecting.value.toString(),
                "uiPending" to activity.vpnUiConnectPending.value.toString()
            )
        )
        DebugF88e72Log.log(
            activity.applicationContext,
            hypothesisId = "H-ZOMBIE",
            location = "MainActivity.vpnButton.onClick",
            message = "vpn_button_decision",
            data = mapOf(
                "shouldStop" to shouldStopVpn.toString(),
                "systemOurVpn" to systemOurVpn.toString(),
                "serviceRunning" to serviceRunning.toString(),
                "prefFlag" to prefFlag.toString(),
                "uiConnected" to activity.vpnManager.isConnected.value.toString(),
                "uiConnecting" to activity.vpnManager.isConnecting.value.toString()
            )
        )
        if (shouldStopVpn) {
            // The timeout is cancelled and the pending flag cleared before stopVpn, so both are
            // already settled when the stop begins.
            activity.cancelConnectTimeout()
            activity.vpnUiConnectPending.value = false
            // elapsedRealtime counts from boot and ignores wall-clock changes, so the stored time
            // stays comparable with later elapsedRealtime reads.
            activity.lastUserVpnStopAtMs = SystemClock.elapsedRealtime()
            activity.vpnManager.stopVpn(false)
            // Re-syncs the UI with system state 500 ms after the stop. Skipped if the activity is
            // gone by then.
            Handler(Looper.getMainLooper()).postDelayed(
                { if (!activity.isFinishing && !activity.isDestroyed) activity.reconcileVpnUiWithSystemState("after_stop_click") },
                500L
            )
        } else {
            // Сервис запущен, но системный VPN не наш и подключение не идёт — останавливаем вместо подключения.
            if (serviceRunning && !systemOurVpn && !activity.vpnManager.isConnecting.value && !activity.vpnUiConnectPending.value) {
                // Same stop steps as above, then return so no connect starts.
                activity.cancelConnectTimeout()
                // Example: the stored flag, connected, connecting, pending and systemOurVpn are
                // all false, but the service is running. shouldStopVpn is false, yet this tap
                // stops rather than connects.
                activity.vpnUiConnectPending.value = false
                activity.lastUserVpnStopAtMs = SystemClock.elapsedRealtime()
                activity.vpnManager.stopVpn(false)
                // The return skips the connect. Unlike the main stop path, no delayed UI reconcile
                // is posted here.
                return
            }
            // Zero clears the last user stop time, since this tap is a connect attempt.
            activity.lastUserVpnStopAtMs = 0L
            // These checks run before the pending flag is set, so a blocked attempt leaves the UI
            // not pending.
            if (activity.isSubscriptionExpired()) {
                Ve892DiagLog.log(
                    activity.applicationContext,
                    category = "vpn_connect",
                    message = "connect_blocked",
                    data = mapOf("reason" to "subscription_expired")
                )
                // The dialog is shown after the blocked attempt is logged, and nothing else
                // changes.
                activity.showSubscriptionExpiredDialog()
                return
            }
            if (!activity.hasPreflightUplinkForVpnConnect()) {
                // strict_validated records a second connectivity check for diagnosis only. The
                // block itself rests on the preflight check alone.
                Ve892DiagLog.log(
                    activity.applicationContext,
                    category = "vpn_connect",
                    message = "connect_blocked",
                    data = mapOf(
                        "reason" to "no_preflight_uplink",
                        "strict_validated" to activity.hasUsableInternetConnection().toString()
                    )
                )
                // The long toast uses a string resource, unlike the hard-coded text in the
                // other-VPN toast.
                Toast.makeText(activity, activity.getString(R.string.vpn_connection_error_internet), Toast.LENGTH_LONG).show()
                return
            }
            // Set before any permission prompt, so another tap during the prompt is treated as a
            // stop.
            activity.vpnUiConnectPending.value = true
            // The intent is resolved only after the pending flag is true, so the flag stays set
            // whichever way the permission goes.
            val prepareIntent = activity.resolveVpnPrepareIntentForUi()
            // A non-null intent means the user must grant VPN permission first. Otherwise connect
            // right away.
            if (prepareIntent != null) {
                Ve892DiagLog.log(
                    activity.applicationContext,
                    category = "vpn_connect",
                    message = "vpn_permission_pending",
                    data = emptyMap()
                )
                // This method ends after the launch without connecting, and vpnUiConnectPending
                // stays true.
                activity.vpnPermissionLauncher.launch(prepareIntent)
            } else {
                // No permission step is needed, so the connect starts at once with the pending
                // flag already set.
                activity.connectVpnAfterPermission()
            }
        }
    }
}
