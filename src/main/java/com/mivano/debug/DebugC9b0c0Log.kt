/*
 * Holds a fixed session id, log file name and ingest URL, plus a helper that sends a JSON body
 * there by a blocking HTTP POST. The append entry point takes a context, hypothesis, location,
 * message and string data map, and its body is empty.
 */
package com.mivano.debug

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

object DebugC9b0c0Log {
    private const val SESSION_ID = "c9b0c0"
    private const val LOG_NAME = "debug-c9b0c0.log"
    private const val INGEST =
        "http://127.0.0.1:7474/ingest/96715dfd-b09a-4873-9a99-3724ae6363da"

    /** Synchronous POST to ingest only; never throws. */
    private fun postBody(body: String) {
        runCatching {
            val u = URL(INGEST)
            val c = u.openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            // Each timeout is 2000 ms, so connecting and reading can each block the calling thread
            // for up to two seconds.
            c.connectTimeout = 2000
            c.readTimeout = 2000
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.setRequestProperty("X-Debug-Session-Id", SESSION_ID)
            // Writing and closing the stream sends the request, and use closes the stream even if
            // the write throws.
            c.outputStream.use { os ->
                os.write(body.toByteArray(StandardCharsets.UTF_8))
            }
            c.disconnect()
        }
    }

    fun append(
        context: Context?,
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "vpn-no-internet",
    ) {
    }
}
