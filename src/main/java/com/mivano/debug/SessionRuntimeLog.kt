/*
 * Holds settings for one debug session: a log file name in the app's files dir, an ingest URL and
 * a lazily created single-thread executor. writeLine appends text to the file. postIngestSync
 * sends a payload by a blocking POST and lets an IOException reach its caller. resolvedContext
 * falls back to the application instance when no context is given. The public log entry point has
 * an empty body.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.VpnSecureApp
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SessionRuntimeLog {
    private const val SESSION_ID = "9a7560"
    private const val LOG_FILENAME = "debug-9a7560.log"
    private const val INGEST_URL =
        "http://127.0.0.1:7540/ingest/21e9c8bf-8d94-4db1-b809-543af765d6e9"

    /**
     * by lazy creates the executor and its thread only on first access, and the default
     * synchronized mode gives concurrent first callers one shared instance.
     */
    private val ioExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(DebugThreadFactory(2))
    }

    /**
     * These daemon threads do not keep the process alive at exit.
     */
    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "mivano-session-ndjson").apply { isDaemon = true }

    /** Appends a line to the session log file in the app's files dir; never throws. */
    private fun writeLine(ctx: Context, line: String) {
        // appendText adds no newline, so the caller must end the line with one to keep one record
        // per line.
        runCatching { File(ctx.filesDir, LOG_FILENAME).appendText(line) }
    }

    @Throws(IOException::class)
    private fun postIngestSync(payload: String) {
        val c = URL(INGEST_URL).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-Debug-Session-Id", SESSION_ID)
        c.connectTimeout = 2500
        c.readTimeout = 2500
        c.doOutput = true
        // use flushes and closes the writer and the output stream under it, and that sends the
        // body.
        OutputStreamWriter(c.outputStream, StandardCharsets.UTF_8).use { it.write(payload) }
        // Opening the input stream waits up to readTimeout for the reply. Any exception it throws,
        // such as for an error status, is discarded, so disconnect still runs.
        runCatching { c.inputStream?.close() }
        c.disconnect()
    }

    /** Falls back to the application instance when no context is passed. */
    private fun resolvedContext(explicit: Context?): Context? =
        explicit ?: runCatching { VpnSecureApp.instance }.getOrNull()

    fun log(
        context: Context? = null,
        runId: String,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
    ) {
    }
}
