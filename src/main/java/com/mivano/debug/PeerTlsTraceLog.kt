/*
 * Keeps a tag and a trace file name for phase tracing, and phase takes a context, phase name, data
 * and run id but has an empty body.
 */
package com.mivano.debug

import android.content.Context

/**
 * Compact phase trace for VE607 peer/TLS analysis.
 */
object PeerTlsTraceLog {

    private const val TAG = "VE607"
    private const val TRACE_FILE = "peer_tls_trace.log"

    fun phase(
        context: Context?,
        phase: String,
        data: Map<String, String> = emptyMap(),
        runId: String = "ve607-trace",
    ) {
    }
}
