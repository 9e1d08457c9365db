/*
 * Reports whether the app's VPN appears to be running by checking, in order, the separate ':vpn'
 * process, the service in the system's running-services list and the activity flag stored in
 * preferences. Each check uses the application context, and the first positive one wins.
 */
package com.mivano.utils

import android.app.ActivityManager
import android.content.Context
import com.mivano.vpn.MivanoVpnService

object VpnServicePresence {

    /**
     * Limit passed to getRunningServices, so a service beyond the first 64 entries is not seen.
     */
    private const val RUNNING_SERVICES_CAP = 64

    fun isOurVpnServiceRunning(context: Context): Boolean {
        val app = context.applicationContext
        if (isVpnProcessOrServiceAlive(app)) {
            return true
        }
        // Reached only when neither live check finds anything, so the answer rests on the stored
        // flag alone.
        return PreferencesManager(app).vpnActiveFlag
    }

    /**
     * Жив ли процесс VPN или сервис; флаг активности из настроек не учитывается.
     */
    fun isVpnProcessOrServiceAlive(context: Context): Boolean {
        val app = context.applicationContext
        if (isVpnProcessRunning(app, foregroundServiceOnly = false)) {
            return true
        }
        if (isServiceInRunningList(app)) {
            return true
        }
        return false
    }

    /** Имя отдельного процесса, в котором работает VPN-сервис. */
    private fun vpnProcessName(context: Context): String {
        return context.packageName + ":vpn"
    }

    private fun isServiceInRunningList(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val target = MivanoVpnService::class.java.name
            val list = am.getRunningServices(RUNNING_SERVICES_CAP)
            list.isNotEmpty() && list.any { it.service.className == target }
        } catch (e: Exception) {
            false
        }
    }

    private fun isVpnProcessRunning(
        context: Context,
        foregroundServiceOnly: Boolean
    ): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val procName = vpnProcessName(context)
        val procs = am.runningAppProcesses ?: return false
        // Only an exact process-name match counts. With foregroundServiceOnly set, the process's
        // importance must also be foreground service or higher, which is a numerically lower
        // value.
        return procs.any { ps ->
            if (ps.processName != procName) false
            else if (!foregroundServiceOnly) true
            else ps.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE
        }
    }
}
