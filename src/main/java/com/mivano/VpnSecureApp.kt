/*
 * Hilt application class that publishes itself as instance and installs a remote crash logger in
 * every process. Telemetry warmup and the boot ping are skipped inside the VPN process. The crash
 * handler records and flushes the error, then passes the crash on to the handler that was
 * installed before it.
 */
package com.mivano

import com.mivano.utils.DeviceTelemetry
import com.mivano.utils.RemoteClientLog
import com.mivano.utils.WebViewProviderCache
import dagger.hilt.android.HiltAndroidApp
import java.io.PrintWriter
import java.io.StringWriter

@HiltAndroidApp
class VpnSecureApp : Hilt_VpnSecureApp() {
    override fun onCreate() {
        super.onCreate()
        // Set first, so the rest of onCreate and anything it starts can already read instance.
        instance = this
        // Телеметрию прогреваем только вне процесса :vpn.
        if (!WebViewProviderCache.isVpnProcess()) {
            DeviceTelemetry.warmup(this)
        }
        installRemoteCrashLogger()
        if (!WebViewProviderCache.isVpnProcess()) {
            RemoteClientLog.sendBootPing(applicationContext)
        }
    }

    private fun installRemoteCrashLogger() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The remote logging sits inside runCatching, so a failure while logging cannot stop the
        // chain. previous still receives every crash. The message is cut to 400 characters and the
        // stack to 1200, and a null message falls back to the simple class name.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val summary = throwable.message?.take(400)
                    ?: throwable.javaClass.simpleName
                val exceptionName = throwable.javaClass.name
                val stack = StringWriter().also { sw ->
                    val pw = PrintWriter(sw)
                    throwable.printStackTrace(pw)
                    pw.flush()
                }.toString().take(1200)
                RemoteClientLog.logError(
                    applicationContext,
                    "uncaught",
                    summary,
                    thread.name,
                    mapOf(
                        "exception" to exceptionName,
                        "stack" to stack
                    )
                )
                // Отправляем накопленные логи сразу.
                RemoteClientLog.flushNow(applicationContext)
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        lateinit var instance: VpnSecureApp
            private set
    }
}
