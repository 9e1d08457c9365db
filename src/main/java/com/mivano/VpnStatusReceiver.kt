/*
 * Receives VPN status broadcasts for MainActivity and decides whether a reported connection really
 * belongs to this app. It probes the system VPN once and then weighs several signals: the TUN
 * owner uid, whether the VPN process or service is alive, the broadcast source, the saved active
 * flag and any connect still pending. The verdict is logged, written to prefs and forwarded to the
 * VPN manager as connected, deferred or disconnected. A rejected connect may rotate the node, and
 * an accepted one posts a UI refresh to the main thread.
 */
package com.mivano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.mivano.debug.Ve892DiagLog
import com.mivano.utils.VpnServicePresence

class VpnStatusReceiver(private val activity: MainActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent has a null action, so it also returns here.
        if (intent?.action != "com.mivano.vpn.VPN_STATUS") return
        val statusConnected = intent.getBooleanExtra("connected", false)
        val source = intent.getStringExtra("source").orEmpty()

        // The probe is taken once and reused below; a null probe is treated as having no owner
        // information.
        val probe = activity.probeSystemVpn()
        // Отключение при уже снятом флаге: только синхронизируем состояние и выходим.
        if (!statusConnected && !activity.prefs.vpnActiveFlag) {
            runCatching { activity.prefs.setVpnActiveFlagSync(false) }
            activity.vpnManager.markDisconnectedFromService()
            return
        }
        val flagOn = activity.prefs.vpnActiveFlag
        val vpnProcessAlive = VpnServicePresence.isVpnProcessOrServiceAlive(activity.applicationContext)
        // A null ownerUid never counts as a match.
        val ownerMatchesUs = probe?.ownerUid != null && probe.ownerUid == activity.applicationInfo.uid
        // Владелец TUN неизвестен, но процесс :vpn/сервис ещё жив.
        val unknownOwnerVpnAlive = (probe == null || probe.ownerUid == null) && vpnProcessAlive
        val trustedSource = source == "openTun_success" ||
            source == "onCreate_takeover" ||
            source == "soft_recycle_tun_ready"
        // Подключение засчитывается, только если жив :vpn, TUN наш или подключение ещё идёт.
        val falseBroadcastRaceOk = vpnProcessAlive ||
            ownerMatchesUs ||
            activity.vpnManager.isConnecting.value ||
            activity.vpnUiConnectPending.value

        // Example: connected=true, an owner uid that is not ours, a dead VPN process and no
        // connect in progress give falseBroadcastRaceOk=false, so the report is rejected. With a
        // null probe and the VPN process alive, the race check passes through vpnProcessAlive and
        // ownership passes through unknownOwnerVpnAlive, so the report is accepted.
        val effectiveConnected = statusConnected &&
            falseBroadcastRaceOk &&
            (ownerMatchesUs || unknownOwnerVpnAlive || trustedSource || flagOn)

        if (statusConnected && !effectiveConnected) {
            Ve892DiagLog.log(
                activity.applicationContext,
                "vpn_connect",
                "status_reject_not_our_vpn",
                mapOf(
                    "snapOwnerUid" to (probe?.ownerUid?.toString() ?: "null"),
                    "source" to source.take(32),
                    "prefOn" to flagOn.toString()
                )
            )
        } else if (statusConnected && effectiveConnected) {
            Ve892DiagLog.log(
                activity.applicationContext,
                "vpn_connect",
                "status_mark_connected",
                mapOf(
                    "source" to source.take(32),
                    "prefOn" to flagOn.toString(),
                    "snapOwnerUid" to (probe?.ownerUid?.toString() ?: "null")
                )
            )
            activity.logDebugSession3f7df5Main(
                "H916",
                "MainActivity.vpnStatusReceiver",
                "status_mark_connected",
                mapOf(
                    "source" to source.take(32),
                    "prefOn" to flagOn.toString()
                )
            )
        }
        // Logged before the flag is written below, so prefBefore holds the previous value.
        activity.logUiVpnState(
            "status_receiver",
            mapOf(
                "connected" to statusConnected.toString(),
                "effectiveConnected" to effectiveConnected.toString(),
                "source" to source,
                "snapOwnerUid" to (probe?.ownerUid?.toString() ?: "null"),
                "snapConnected" to (probe != null).toString(),
                "prefBefore" to activity.prefs.vpnActiveFlag.toString()
            )
        )
        // Written after the logging above, so those entries hold the old value. runCatching keeps
        // a failed write from skipping the manager update.
        runCatching { activity.prefs.setVpnActiveFlagSync(effectiveConnected) }
        val vpnManager = activity.vpnManager
        if (vpnManager != null) {
            when {
                effectiveConnected -> vpnManager.markConnectedFromService()
                // A connect report that passed the race check but failed the ownership check is
                // only logged. The manager is marked neither connected nor disconnected, so it
                // keeps its current state.
                statusConnected && falseBroadcastRaceOk -> {
                    Ve892DiagLog.log(
                        activity.applicationContext,
                        "vpn_connect",
                        "status_defer_miui_ambiguous",
                        mapOf("source" to source.take(32))
                    )
                }
                else -> vpnManager.markDisconnectedFromService()
            }
        }
        // Only rejected connect reports reach node rotation; accepted reports and disconnect
        // reports never do.
        if (statusConnected && !effectiveConnected) {
            activity.maybeRotateNodeWhenNoInternet()
        }
        if (effectiveConnected) {
            // Обновляем детали подключения в следующем проходе главного потока, если экран ещё жив.
            Handler(Looper.getMainLooper()).post(MainViewRunnable(activity, 5))
        }
    }
}
