package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Debug session a72881 events; written only when [TrafficErrorLog] logging is enabled.
 */
object DebugA72881Log {
    fun log(
        context: Context,
        runId: String,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "a72881",
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // Entries in data are added last, so a key like "runId" overrides the fixed value.
        merged.putAll(data)
        TrafficErrorLog.logEvent(context, "a72881_$message", merged)
    }
}
