/*
 * Builds one JSON line per VPN lifecycle event. It appends the line to a file and posts it over
 * HTTP on a lazily created background thread, and it records a TrafficErrorLog event on the
 * caller's thread. enabled() returns false, so log returns before doing any work and the executor
 * is never created.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog
import java.io.File
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * VPN lifecycle diagnostics. When [enabled] is true, each entry is appended as an NDJSON line to
 * [LOG_FILENAME] in the app files directory, posted to [INGEST_URL] and logged to [TrafficErrorLog].
 */
object VpnPowerDiagLog {

    private const val SESSION_ID = "9a7560"
    private const val LOG_FILENAME = "debug-$SESSION_ID.log"
    private const val INGEST_URL =
        "http://127.0.0.1:7540/ingest/21e9c8bf-8d94-4db1-b809-543af765d6e9"

    /**
     * Because of by lazy, the worker thread is built only on the first log call that gets past
     * enabled().
     */
    private val ioExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(DebugThreadFactory(3))
    }

    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "vpn-power-diag").apply { isDaemon = true }

    /** Set `true` only when capturing debug-session NDJSON. */
    private fun enabled(): Boolean = false

    fun log(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "power-diag",
    ) {
        if (!enabled()) return
        // If building the JSON throws, the result is null and the whole event is dropped,
        // including the TrafficErrorLog copy.
        val line = runCatching {
            JSONObject().apply {
                put("sessionId", SESSION_ID)
                put("runId", runId)
                put("hypothesisId", hypothesisId)
                put("location", location)
                put("message", message)
                put("timestamp", System.currentTimeMillis())
                put("data", JSONObject().apply {
                    // Each value keeps only its first 400 characters, so a 1,000-character value
                    // is stored as characters 0 to 399.
                    data.forEach { (key, value) ->
                        put(key, value.take(400))
                    }
                })
            }.toString()
        }.getOrNull() ?: return
        // The file receives the newline-terminated form, and the HTTP body receives the bare JSON.
        val lineWithNl = line + "\n"
        // The application context is captured so that the queued task holds no reference to a
        // shorter-lived context.
        val appContext = context.applicationContext
        ioExecutor.execute { logToFileAndIngest(appContext, lineWithNl, line) }
        runCatching {
            // This map carries the untruncated data values. In the plus, the right-hand entries
            // win, so a data key named hypothesisId, location or runId is replaced; location is
            // cut to 80 characters.
            TrafficErrorLog.logEvent(
                appContext,
                "vpn_lifecycle:$message",
                data + mapOf(
                    "hypothesisId" to hypothesisId,
                    "location" to location.take(80),
                    "runId" to runId,
                ),
            )
        }
    }

    private fun logToFileAndIngest(context: Context, lineWithNl: String, jsonBody: String) {
        // The append and the post each have their own runCatching, so the post is still tried when
        // the append fails.
        runCatching { File(context.filesDir, LOG_FILENAME).appendText(lineWithNl) }
        runCatching { postIngest(jsonBody) }
    }

    private fun postIngest(body: String) {
        val conn = (URL(INGEST_URL).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-Debug-Session-Id", SESSION_ID)
            // These 2,500 ms limits apply on the background thread, not on the caller of log.
            connectTimeout = 2500
            readTimeout = 2500
            doOutput = true
        }
        try {
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { it.write(body) }
            // Reading the input stream waits for the response. An exception here, such as one for
            // an error status, is swallowed, and the finally block still disconnects.
            runCatching { conn.inputStream?.close() }
        } finally {
            conn.disconnect()
        }
    }
}
