/*
 * Sends tagged debug events to TrafficErrorLog, but only when it is enabled for the context.
 * Session, run, hypothesis and location tags are merged with the caller's data, and the message
 * gets an f88e72_ prefix.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

internal object DebugF88e72Log {
    fun log(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "pre-fix",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to "f88e72",
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // putAll runs after the tags, so a data key such as runId replaces the tag of the same
        // name.
        merged.putAll(data)
        TrafficErrorLog.logEvent(context, "f88e72_$message", merged)
    }
}
