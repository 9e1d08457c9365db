/*
 * Tags debug events with session 217a1e and forwards them to TrafficErrorLog.logEvent under a
 * "217a1e_" event prefix. The map is built only while logging is enabled.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Debug session 217a1e events; written only when [TrafficErrorLog] logging is enabled.
 */
object Debug217a1eLog {
    fun append(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "ve556",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "217a1e",
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // Entries in data are added last, so a key like "runId" overrides the fixed value.
        merged.putAll(data)
        // For example, message "start" is logged as event "217a1e_start", with the merged map as
        // its fields.
        TrafficErrorLog.logEvent(context, "217a1e_$message", merged)
    }
}
