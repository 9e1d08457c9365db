/*
 * Builds a device name from the manufacturer and model, falling back to "Android" when the result
 * is blank.
 */
package com.mivano.utils

import android.os.Build

/** Человекочитаемое имя устройства для API (не длиннее 120 символов). */
fun activationDeviceNameForApi(): String {
    val raw = "${Build.MANUFACTURER} ${Build.MODEL}".trim().ifBlank { "Android" }
    val clipped = raw.take(120)
    val sb = StringBuilder(clipped.length.coerceAtLeast(8))
    for (ch in clipped) {
        when {
            ch.isLetterOrDigit() -> sb.append(ch)
            ch == ' ' || ch == '-' || ch == '_' || ch == '.' -> sb.append(ch)
            // Letters and digits, including non-ASCII ones, and printable ASCII are kept; anything
            // else becomes '_'.
            ch.code in 0x20..0x7e -> sb.append(ch)
            else -> sb.append('_')
        }
    }
    return sb.toString().trim().ifBlank { "Android" }.take(120)
}
