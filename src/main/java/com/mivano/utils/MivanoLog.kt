package com.mivano.utils

/**
 * Canonical logcat tag for this module.
 * On-device filter: `adb logcat -s mivano:*`
 */
object MivanoLog {
    /**
     * const makes the tag usable in annotations and other compile-time constants.
     */
    const val TAG = "mivano"
}
