/*
 * Tags debug events with session 9cdf15 and forwards them to TrafficErrorLog.logEvent under a
 * "9cdf15_" event prefix. Unlike the sibling loggers it records a label field instead of runId,
 * and hypothesisId is the defaulted last parameter.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Debug session 9cdf15 events; written only when [TrafficErrorLog] logging is enabled.
 */
object Debug9cdf15Log {
    fun append(
        context: Context,
        label: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        hypothesisId: String = "ve470",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "9cdf15",
            "hypothesisId" to hypothesisId,
            "label" to label,
            "location" to location,
        )
        // Entries in data are added last, so a key like "label" overrides the fixed value.
        merged.putAll(data)
        TrafficErrorLog.logEvent(context, "9cdf15_$message", merged)
    }
}
