/*
 * Tags session a72881 debug events and hands the logEvent call to a lazily created single-thread
 * executor, so the caller only builds the map and queues the task. Here runId is a required
 * parameter placed before hypothesisId, unlike the sibling loggers.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Debug session a72881 events; written only when [TrafficErrorLog] logging is enabled, on one
 * background daemon thread so the sampling caller never waits.
 */
object DebugA72881Log {
    private val ioExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(DebugThreadFactory(0))
    }

    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "debug-a72881").apply { isDaemon = true }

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
        // Queued tasks run one at a time in submission order. The merged map is complete before it
        // is queued, and the caller does not touch it afterwards.
        ioExecutor.execute { TrafficErrorLog.logEvent(context, "a72881_$message", merged) }
    }
}
