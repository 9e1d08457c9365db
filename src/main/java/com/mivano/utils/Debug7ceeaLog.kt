/*
 * Takes debug log entries and discards them: append has an empty body, so a call stores and
 * returns nothing.
 */
package com.mivano.utils

import android.content.Context

/**
 * Empty implementation: entries are not kept.
 */
object Debug7ceeaLog {
    /**
     * Every parameter is ignored. data and runId have defaults, so callers may omit them.
     */
    fun append(
        @Suppress("UNUSED_PARAMETER") context: Context,
        @Suppress("UNUSED_PARAMETER") hypothesisId: String,
        @Suppress("UNUSED_PARAMETER") location: String,
        @Suppress("UNUSED_PARAMETER") message: String,
        @Suppress("UNUSED_PARAMETER") data: Map<String, String> = emptyMap(),
        @Suppress("UNUSED_PARAMETER")
        runId: String = "ve988-stop",
    ) {
    }
}
