/*
 * Collects model, firmware and screen size into a Snapshot. Model and firmware are read from Build
 * on every snapshot call, while the resolution is whatever warmup last stored.
 */
package com.mivano.utils

import android.content.Context
import android.os.Build

/**
 * Данные устройства для pay API: модель, прошивка и разрешение экрана. Разрешение известно только
 * после [warmup]; до этого отдаётся "unknown".
 */
object DeviceTelemetry {

    /** Values for query parameters, and the same values cut to printable ASCII for headers. */
    data class Snapshot(
        val model: String,
        val firmware: String,
        val screenResolution: String,
    ) {
        val modelHeader: String get() = headerSafe(model)
        val firmwareHeader: String get() = headerSafe(firmware)
        val screenResolutionHeader: String get() = headerSafe(screenResolution)
    }

    @Volatile
    private var screenResolution: String = "unknown"

    /** Reads the screen size once from the display metrics of [context]. */
    fun warmup(context: Context) {
        val dm = context.applicationContext.resources.displayMetrics
        // The longer side comes first, so rotation does not change the value.
        val w = maxOf(dm.widthPixels, dm.heightPixels)
        val h = minOf(dm.widthPixels, dm.heightPixels)
        // For example, a 1080-by-2400 portrait screen and the same screen in landscape both give
        // "2400x1080". A zero dimension leaves the previous value in place.
        if (w > 0 && h > 0) screenResolution = "${w}x$h"
    }

    fun snapshot(): Snapshot = Snapshot(
        model = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifEmpty { "Android" },
        firmware = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}; ${Build.DISPLAY})",
        screenResolution = screenResolution,
    )

    /** OkHttp refuses non-ASCII header values, so anything else becomes '_'. */
    private fun headerSafe(value: String): String =
        value.map { if (it in ' '..'~') it else '_' }.joinToString("").take(120).ifBlank { "unknown" }
}
