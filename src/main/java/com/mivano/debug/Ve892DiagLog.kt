/*
 * Forwards a category-tagged event to TrafficErrorLog only when it is enabled, with the message
 * prefixed ve892_; category goes in first, so a data key named category replaces its value.
 */
package com.mivano.debug

import android.content.Context
import com.mivano.utils.TrafficErrorLog

/**
 * Structured error-log events; written only when [TrafficErrorLog] logging is enabled.
 */
object Ve892DiagLog {
    fun log(
        context: Context,
        category: String,
        message: String,
        data: Map<String, String> = emptyMap(),
    ) {
        if (!TrafficErrorLog.isEnabled(context)) return
        val merged = LinkedHashMap<String, String>(data.size + 2)
        merged["category"] = category
        merged.putAll(data)
        TrafficErrorLog.logEvent(context, "ve892_$message", merged)
    }
}
