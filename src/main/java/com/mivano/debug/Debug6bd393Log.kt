/*
 * Holds the parts for session 6bd393 debug output: a line appender for a session file, an HTTP
 * POST of a JSON body to a loopback ingest endpoint, and a lazily created single-thread executor.
 * The public log function takes the usual session fields, but its body is empty, so a call to it
 * records nothing.
 */
package com.mivano.debug

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object Debug6bd393Log {
    private const val SESSION_ID = "6bd393"
    private const val LOG_FILENAME = "debug-6bd393.log"
    private const val INGEST_URL =
        "http://127.0.0.1:7474/ingest/96715dfd-b09a-4873-9a99-3724ae6363da"

    /**
     * Lazy single daemon thread: queued posts run one at a time in order, and this thread never
     * keeps the process alive.
     */
    private val ioExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(DebugThreadFactory(1))
    }

    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "debug-$SESSION_ID").apply { isDaemon = true }

    /** Appends a line to the session log file in the app's files dir; never throws. */
    private fun writeLine(context: Context, line: String) {
        // The line is appended as given, with no newline added, so callers must end it with its
        // own terminator.
        runCatching { File(context.filesDir, LOG_FILENAME).appendText(line) }
    }

    /**
     * Throws IO errors and does network I/O, so call it off the main thread.
     */
    @Throws(IOException::class)
    private fun postIngest(json: String) {
        val c = URL(INGEST_URL).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("X-Debug-Session-Id", SESSION_ID)
        // Connect and read each wait at most 2.5 s, so an unreachable endpoint fails within a few
        // seconds.
        c.connectTimeout = 2500
        c.readTimeout = 2500
        c.doOutput = true
        // use closes the writer, which flushes the UTF-8 body before the response is requested.
        OutputStreamWriter(c.outputStream, StandardCharsets.UTF_8).use { it.write(json) }
        // Reading the response ends the exchange; an error status throws here and is ignored.
        runCatching { c.inputStream?.close() }
        // disconnect runs only when the write above did not throw; an exception from the write
        // leaves this function before it.
        c.disconnect()
    }

    fun log(
        context: Context,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "ve941",
    ) {
    }
}
