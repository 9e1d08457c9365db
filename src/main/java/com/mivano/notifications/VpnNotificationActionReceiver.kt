/*
 * Handles the disconnect action from the VPN notification and tears down in a fixed order. It
 * clears the persisted active flag, writes a debug log entry, broadcasts an inactive status, and
 * finally stops both VPN services, all through the application context.
 */
package com.mivano.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivano.debug.DebugC9b0c0Log
import com.mivano.utils.PreferencesManager
import com.mivano.vpn.MivanoVpnService
import com.mivano.vpn.VpnForegroundService

/**
 * Обработчик кнопки «Отключить» в уведомлении VPN:
 * сбрасывает флаг активного VPN, сообщает о статусе и останавливает сервисы.
 */
class VpnNotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext
        // runCatching keeps a failure while writing the flag from aborting the rest of the method.
        // Its result is discarded, so the status broadcast and both service stops still happen.
        PreferencesManager(app).runCatching { setVpnActiveFlagSync(false) }
        DebugC9b0c0Log.append(
            app,
            "H-NOTIF",
            "VpnNotificationActionReceiver.onReceive",
            "notification_disconnect",
            mapOf("action" to (intent?.action ?: "null")),
            runId = "notification-ui",
        )
        MivanoVpnService.broadcastUserVpnStatus(
            context = app,
            active = false,
            reason = "notification_disconnect",
        )
        MivanoVpnService.stop(app)
        VpnForegroundService.stop(app)
    }
}
