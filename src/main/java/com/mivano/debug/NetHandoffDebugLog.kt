/*
 * writePayload adds each payload line to two log files in the app's files dir. When external
 * storage is available, it adds the line to the same two names there as well. It then posts the
 * payload as is to one ingest URL, and posts it again with sessionId replaced to a second URL.
 * Each step runs in its own runCatching, so one failure does not stop the rest. The log entry
 * point has an empty body.
 */
package com.mivano.debug

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object NetHandoffDebugLog {
    private const val FILE_NAME = "debug-bc72ef.log"
    private const val SESSION = "bc72ef"
    private const val INGEST =
        "http://127.0.0.1:7394/ingest/4979bc1e-2602-4364-b058-bdb3ed1952cd"

    private val io = Executors.newSingleThreadExecutor(DebugThreadFactory(4))

    /**
     * These daemon threads do not keep the process alive at exit.
     */
    @JvmStatic
    fun createThread(r: Runnable): Thread = Thread(r, "net-handoff-dbg").apply { isDaemon = true }

    @JvmStatic
    fun log(
        context: Context?,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "handoff",
    ) {
    }

    private fun writePayload(context: Context?, payload: String) {
        // With a null context no file is written, but both posts still run.
        if (context != null) {
            runCatching { File(context.filesDir, FILE_NAME).appendText(payload + "\n") }
            runCatching { File(context.filesDir, "debug-9a7560.log").appendText(payload + "\n") }
            runCatching {
                // getExternalFilesDir returns null when shared storage is not available, and then
                // the let block is skipped.
                context.getExternalFilesDir(null)?.let { ext ->
                    File(ext, "debug-9a7560.log").appendText(payload + "\n")
                    File(ext, FILE_NAME).appendText(payload + "\n")
                }
            }
        }
        runCatching {
            val u = URL(INGEST)
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Debug-Session-Id", SESSION)
            c.doOutput = true
            c.connectTimeout = 1200
            c.readTimeout = 1200
            c.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            // Reading the status waits for the reply, up to readTimeout; the connection is closed
            // even when that read fails.
            try { c.responseCode } finally { c.disconnect() }
        }
        runCatching {
            // JSONObject must parse the payload as a JSON object. If it can't, the exception is
            // caught and this second post is skipped; put replaces any existing sessionId.
            val sessionBody = JSONObject(payload).put("sessionId", "9a7560").toString()
            val u = URL("http://127.0.0.1:7540/ingest/21e9c8bf-8d94-4db1-b809-543af765d6e9")
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Debug-Session-Id", "9a7560")
            c.doOutput = true
            // The 800 ms timeouts keep this post shorter than the first one, which uses 1200 ms.
            c.connectTimeout = 800
            c.readTimeout = 800
            c.outputStream.use { it.write(sessionBody.toByteArray(Charsets.UTF_8)) }
            try { c.responseCode } finally { c.disconnect() }
        }
    }
}
