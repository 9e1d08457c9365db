/*
 * Accepts a debug event through log, whose body does nothing, while writeLogLine holds the route a
 * finished line takes: appended to a log file in internal storage, appended to the same name in
 * the external files directory when one exists, then posted over HTTP. Each of the three steps
 * sits in its own runCatching, so a failure in one does not stop the next.
 */
package com.mivano.debug

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Session 9a7560 — NDJSON lines to [FILE_NAME] in the app files directories and an HTTP ingest endpoint.
 */
object Ve1009DebugLog {
    private const val FILE_NAME = "debug-9a7560.log"
    private const val INGEST = "http://127.0.0.1:7540/ingest/21e9c8bf-8d94-4db1-b809-543af765d6e9"
    private const val TAG = "VE1009"
    private const val SESSION_ID = "9a7560"

    /**
     * A single-thread executor runs submitted tasks one at a time, in the order they were queued.
     */
    private val io: ExecutorService = Executors.newSingleThreadExecutor(DebugThreadFactory(5))

    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "ve1009-debug").apply { isDaemon = true }

    fun log(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "ve1009",
    ) {
        // Debug instrumentation disabled.
    }

    private fun writeLogLine(
        context: Context,
        line: String,
    ) {
        runCatching {
            File(context.filesDir, FILE_NAME).appendText(line + "\n")
        }
        runCatching {
            // getExternalFilesDir returns null when shared storage is unavailable, and this copy
            // is then skipped.
            context.getExternalFilesDir(null)?.let { dir ->
                File(dir, FILE_NAME).appendText(line + "\n")
            }
        }
        runCatching {
            val url = URL(INGEST)
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            // An 800 ms limit on connecting and on reading keeps an absent or slow listener from
            // holding the caller long.
            conn.connectTimeout = 800
            conn.readTimeout = 800
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-Debug-Session-Id", SESSION_ID)
            conn.outputStream.use { it.write(line.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the exchange, and its own runCatching lets disconnect
            // still run if that read fails.
            runCatching { conn.responseCode }
            conn.disconnect()
        }
    }
}
