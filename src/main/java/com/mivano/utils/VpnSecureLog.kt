/*
 * Forwards warnings and errors to RemoteClientLog through the application context and discards
 * info messages; every method ignores its extra argument.
 */
package com.mivano.utils

import com.mivano.VpnSecureApp

object VpnSecureLog {

    const val TAG = "mivano"

    /** Информационные сообщения никуда не отправляются. */
    @Suppress("UNUSED_PARAMETER")
    fun i(msg: String, extra: String? = null) {
    }

    @Suppress("UNUSED_PARAMETER")
    fun w(msg: String, extra: String? = null) {
        // Any throwable raised while reading the application instance is swallowed, and the
        // warning is then dropped.
        val context = try {
            VpnSecureApp.instance.applicationContext
        } catch (e: Throwable) {
            null
        } ?: return
        RemoteClientLog.logWarn(context, "app_warn", msg, "VpnSecureLog")
    }

    @Suppress("UNUSED_PARAMETER")
    fun e(msg: String, extra: String? = null, throwable: Throwable? = null) {
        val context = try {
            VpnSecureApp.instance.applicationContext
        } catch (e: Throwable) {
            null
        } ?: return
        // The metadata is empty when there is no throwable; otherwise it holds the exception's
        // simple class name and at most 200 characters of its message, or an empty string if the
        // message is null.
        val meta = buildMap {
            if (throwable != null) {
                put("exception", throwable.javaClass.simpleName)
                put(
                    "detail",
                    throwable.message?.take(200).orEmpty()
                )
            }
        }
        RemoteClientLog.logError(
            context,
            "app_error",
            msg,
            "VpnSecureLog",
            meta
        )
    }

    @Suppress("UNUSED_PARAMETER")
    fun correlationId(userUuid: String): String = "masked"

}
