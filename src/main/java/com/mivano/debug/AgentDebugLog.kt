/*
 * Builds agent debug events from a fixed session tag plus the caller's fields and passes them to
 * TrafficErrorLog.logEvent. logSyncFile also writes the same fields as one JSON line to a file.
 * Both functions return at once when TrafficErrorLog.isEnabled is false, so callers can call them
 * without checking first.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog
import java.io.File
import org.json.JSONObject

/**
 * Agent debug events. [log] goes to [TrafficErrorLog] when it is enabled; [logSyncFile] also
 * appends the entry as one NDJSON line to [LOG_FILENAME] in the app files directory, on the
 * caller's thread. Values of any type are logged as text.
 */
object AgentDebugLog {
    private const val SESSION_ID = "agent"
    private const val LOG_FILENAME = "debug-agent.log"

    fun log(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        runId: String = "pre-fix",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = mutableMapOf(
            "sessionId" to SESSION_ID,
            "runId" to runId,
            "hypothesisId" to hypothesisId,
            "location" to location,
        )
        // Entries in data are added last, so a key like "runId" overrides the fixed value.
        data.forEach { (k, v) -> merged[k] = v.toString() }
        // The event name gets an agent_ prefix: message "connect" is logged as "agent_connect".
        TrafficErrorLog.logEvent(context, "agent_$message", merged)
    }

    /** Same as [log], plus a synchronous line in the debug file while logging is enabled. */
    fun logSyncFile(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, Any?> = emptyMap(),
        runId: String = "pre-fix",
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        // The event-log entry is attempted before the file line is built.
        log(context, hypothesisId, location, message, data, runId)
        // A failed write is dropped; logging never throws.
        runCatching {
            val line = JSONObject().apply {
                put("sessionId", SESSION_ID)
                put("runId", runId)
                put("hypothesisId", hypothesisId)
                put("location", location)
                put("message", message)
                put("timestamp", System.currentTimeMillis())
                // Unlike log, the data map is nested under "data" rather than merged, so its keys
                // cannot override the fixed fields here. A null value becomes the text "null".
                put("data", JSONObject(data.mapValues { it.value.toString() }))
            }
            // Each call reopens the file in append mode, and nothing here truncates it.
            File(context.filesDir, LOG_FILENAME).appendText(line.toString() + "\n")
        }
    }
}
