/*
 * Tags debug events with session 443a2e and forwards them to TrafficErrorLog.logEvent under a
 * "443a2e_" event prefix. Nothing is built when logging is disabled.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Debug session 443a2e events; written only when [TrafficErrorLog] logging is enabled.
 */
object Debug443a2eLog {
    fun append(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "pre-fix",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "443a2e",
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // Entries in data are added last, so a key like "runId" overrides the fixed value.
        merged.putAll(data)
        // For example, message "start" is logged as event "443a2e_start", with the merged map as
        // its fields.
        TrafficErrorLog.logEvent(context, "443a2e_$message", merged)
    }
}
