/*
 * Runs as a foreground service that keeps a VPN status notification posted and rewrites it with
 * traffic speeds. onCreate creates the channel and moves the service to the foreground with a
 * connecting notification under Constants.NOTIFICATION_ID. The companion start, stop and
 * updateSpeed methods are the entry points. updateSpeed reaches the running instance through
 * onStartCommand, which replaces that same notification.
 */
package com.mivano.vpn

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat
import com.mivano.utils.Constants
import com.mivano.utils.NotificationHelper

class VpnForegroundService : Service() {
    private lateinit var notificationHelper: NotificationHelper

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notificationHelper = NotificationHelper(this)
        notificationHelper.createNotificationChannel()

        val notification = createNotification(
            title = "VPN MivaNo",
            content = "Подключение..."
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground is called in onCreate because start uses startForegroundService,
            // which requires the service to enter the foreground soon after starting.
            ServiceCompat.startForeground(this, Constants.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(Constants.NOTIFICATION_ID, notification)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without this action, such as the one from start, change nothing here.
        when (intent?.action) {
            ACTION_UPDATE_SPEED -> {
                val upload = intent.getLongExtra("upload", 0L)
                val download = intent.getLongExtra("download", 0L)
                updateNotification(upload, download)
            }
        }
        // After a kill the system may recreate the service with a null intent, which this when
        // ignores, leaving onCreate's notification.
        return START_STICKY
    }

    private fun createNotification(title: String, content: String): Notification {
        return notificationHelper.createVpnNotification(title, content).build()
    }

    private fun updateNotification(upload: Long, download: Long) {
        val content = "↓ ${formatSpeed(download)}/s  ↑ ${formatSpeed(upload)}/s"
        val notification = notificationHelper.createVpnNotification("VPN MivaNo", content)
        // Posting under the same ID replaces the notification shown since onCreate.
        notificationHelper.showNotification(Constants.NOTIFICATION_ID, notification)
    }

    /**
     * Integer division truncates: 1023 gives "1023 B", 1536 gives "1 KB" and 5,000,000 gives "4
     * MB".
     */
    private fun formatSpeed(bytesPerSec: Long): String {
        return when {
            bytesPerSec < 1024 -> "$bytesPerSec B"
            bytesPerSec < 1024 * 1024 -> "${bytesPerSec / 1024} KB"
            else -> "${bytesPerSec / (1024 * 1024)} MB"
        }
    }

    companion object {
        private const val ACTION_UPDATE_SPEED = "UPDATE_SPEED"

        fun start(context: Context) {
            val intent = Intent(context, VpnForegroundService::class.java)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, VpnForegroundService::class.java)
            context.stopService(intent)
        }

        fun updateSpeed(context: Context, upload: Long, download: Long) {
            val intent = Intent(context, VpnForegroundService::class.java).apply {
                action = ACTION_UPDATE_SPEED
                putExtra("upload", upload)
                putExtra("download", download)
            }
            // If the service is not running, startService creates it first, so onCreate runs
            // before this update is handled.
            context.startService(intent)
        }
    }
}
