/*
 * Finds this app's ":vpn" process among the running processes and kills it by pid.
 */
package com.mivano.vpn

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/** Control of the separate `:vpn` process from the main process. */
object VpnSubprocessCtl {
    /** Ends the `:vpn` process of this app if it runs; returns whether one was found. */
    fun killVpnProcessIfRunning(context: Context): Boolean {
        // Without an ActivityManager nothing can be found, and false is returned.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val name = context.packageName + ":vpn"
        // Matches the exact name package plus ":vpn". A null process list or no match also returns
        // false.
        val proc = am.runningAppProcesses?.firstOrNull { it.processName == name } ?: return false
        Process.killProcess(proc.pid)
        return true
    }
}
