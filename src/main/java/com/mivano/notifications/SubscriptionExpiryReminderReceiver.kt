/*
 * Posts a subscription-expiry reminder when a broadcast with the reminder action arrives, and
 * ignores any other intent. On each receive it creates the notification channel, builds a tap
 * target that opens MainActivity, and picks the wording from the days-left extra. The notification
 * is then shown under an ID derived from that same count.
 */
package com.mivano.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.mivano.MainActivity
import com.mivano.R

class SubscriptionExpiryReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_SUBSCRIPTION_REMINDER) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Напоминания о подписке",
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = "Уведомления о завершении подписки"
            setShowBadge(true)
        }
        // Calling this again with the same ID does not add a second channel, so it runs on every
        // receive rather than once at startup.
        nm.createNotificationChannel(channel)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // A fixed request code plus FLAG_UPDATE_CURRENT means every reminder shares one
        // PendingIntent, which is refreshed rather than duplicated.
        val pending = PendingIntent.getActivity(
            context,
            REQUEST_CODE_OPEN_APP,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // A missing extra defaults to 1, which selects the "tomorrow" wording; 0 or negative
        // values also fall into that branch.
        val daysLeft = intent.getIntExtra(EXTRA_DAYS_LEFT, 1)
        val message = if (daysLeft <= 1) {
            "Подписка заканчивается завтра, продлите подписку."
        } else {
            "Подписка заканчивается через $daysLeft дня, продлите подписку."
        }

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield)
            .setContentTitle("VPN MivaNo")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        // The ID varies with the day count, e.g. 3 days posts as 2103 and 1 day as 2101. Reminders
        // for different counts therefore stay side by side, while a repeat of the same count
        // replaces the earlier one.
        nm.notify(NOTIFICATION_ID_BASE + daysLeft, notification)
    }

    companion object {
        const val ACTION_SUBSCRIPTION_REMINDER = "com.mivano.SUBSCRIPTION_REMINDER"
        const val EXTRA_DAYS_LEFT = "extra_days_left"
        const val CHANNEL_ID = "subscription_reminder_channel"
        const val NOTIFICATION_ID_BASE = 2100
        const val REQUEST_CODE_OPEN_APP = 2102
        const val REQUEST_CODE_ALARM_DAY1 = 2103
        const val REQUEST_CODE_ALARM_DAY3 = 2104
    }
}
