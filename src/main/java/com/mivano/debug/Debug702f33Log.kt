/*
 * Tags debug events with session 702f33 and forwards them to TrafficErrorLog.logEvent under a
 * "702f33_" event prefix. Nothing is built when logging is disabled.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Debug session 702f33 events; written only when [TrafficErrorLog] logging is enabled.
 */
object Debug702f33Log {
    fun append(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "vpn-pages",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "702f33",
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // Entries in data are added last, so a key like "runId" overrides the fixed value.
        merged.putAll(data)
        // For example, message "start" is logged as event "702f33_start", with the merged map as
        // its fields.
        TrafficErrorLog.logEvent(context, "702f33_$message", merged)
    }
}
