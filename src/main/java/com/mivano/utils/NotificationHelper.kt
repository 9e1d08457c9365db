/*
 * Builds and posts the ongoing, low-importance VPN status notification. createNotificationChannel
 * registers the channel that every builder from createVpnNotification targets through
 * Constants.NOTIFICATION_CHANNEL_ID, so it must run before a builder is posted with
 * showNotification. cancelNotification later removes it by the same id through the same system
 * NotificationManager. Tapping the notification opens the system VPN settings, and its single
 * action sends a broadcast to VpnNotificationActionReceiver.
 */
package com.mivano.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.mivano.R
import com.mivano.notifications.VpnNotificationActionReceiver
import androidx.core.app.NotificationCompat

class NotificationHelper(private val context: Context) {
    
    /**
     * The !! makes construction throw at once if the service lookup returns null, instead of
     * failing on first use.
     */
    private val notificationManager = context.getSystemService(NotificationManager::class.java)!!

    fun createNotificationChannel() {
        val channel = NotificationChannel(
            Constants.NOTIFICATION_CHANNEL_ID,
            "VPN Service",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Статус VPN подключения"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Returns the builder unbuilt so callers can still change it before showNotification builds
     * it. setOngoing keeps it from being swiped away, and setOnlyAlertOnce keeps re-posts under
     * the same id from alerting again.
     */
    fun createVpnNotification(title: String, content: String): NotificationCompat.Builder {
        val builder = NotificationCompat.Builder(context, Constants.NOTIFICATION_CHANNEL_ID)
        builder.setContentTitle(title)
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.ic_shield)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setOngoing(true)
        builder.setContentIntent(buildOpenVpnSystemSettingsIntent())
        builder.setOnlyAlertOnce(true)
        builder.addAction(
            NotificationCompat.Action(
                R.drawable.ic_vpn_off,
                context.getString(R.string.vpn_notification_disconnect),
                buildDisconnectActionIntent(),
            ),
        )

        return builder
    }

    private fun buildDisconnectActionIntent(): PendingIntent {
        val intent = Intent(context, VpnNotificationActionReceiver::class.java)
        // FLAG_UPDATE_CURRENT with the fixed request code makes repeated calls reuse one
        // PendingIntent slot instead of piling up new ones.
        return PendingIntent.getBroadcast(
            context,
            Constants.NOTIFICATION_DISCONNECT_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun buildOpenVpnSystemSettingsIntent(): PendingIntent {
        val intent = Intent(Settings.ACTION_VPN_SETTINGS).apply {
            // NEW_TASK is needed because the PendingIntent is launched from the notification
            // shade, outside any activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        return PendingIntent.getActivity(
            context,
            1003,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    fun showNotification(id: Int, builder: NotificationCompat.Builder) {
        notificationManager.notify(id, builder.build())
    }

    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }
}
