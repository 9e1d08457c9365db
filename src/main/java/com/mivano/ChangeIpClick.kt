/*
 * Handles a press of the change-IP button by rotating the VLESS endpoint, passing along whether
 * the tunnel was connected when the press began. Session log entries are written before the
 * rotation and after it succeeds, and the second one records the manual pin flag and the active
 * mirror index. A failure either logs the user out, when shouldForceReauth accepts the exception,
 * or is logged and shown as a long toast. The finally block re-enables the button on success,
 * failure and cancellation alike.
 */
package com.mivano

import android.widget.Toast
import com.mivano.debug.SessionRuntimeLog
import com.mivano.utils.ApiErrorRu
import com.mivano.utils.VpnSecureLog
import kotlinx.coroutines.CancellationException

internal suspend fun MainActivity.runChangeIpClick() {
    // Read once before any work, so the start log and the rotation call both get the same value
    // even if the connection state changes meanwhile.
    val wasConnected = vpnManager.isConnected.value
    try {
        try {
            SessionRuntimeLog.log(
                applicationContext,
                "pre-fix",
                "H6",
                "MainActivity.btnChangeIp.onClick",
                "change_ip_apply_start",
                mapOf("wasConnected" to wasConnected.toString()),
            )
            applyVlessEndpointRotation(wasConnected, false)
            SessionRuntimeLog.log(
                applicationContext,
                "pre-fix",
                "H6",
                "MainActivity.btnChangeIp.onClick",
                "change_ip_apply_finished",
                mapOf(
                    "manualPinned" to prefs.manualEndpointPinned.toString(),
                    "activeMirrorIndex" to prefs.apiActiveMirrorIndex.toString(),
                ),
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than shown as an error toast, so the coroutine stops
            // as cancelled; the outer finally still re-enables the button.
            throw e
        } catch (e: Exception) {
            if (shouldForceReauth(e)) {
                handleInvalidKeyLogout()
            } else {
                // The message is cut to 200 characters; a null message appears as the text null in
                // the template.
                VpnSecureLog.w(
                    "change_ip: ${e.message?.take(200)}",
                    prefs.userUuid,
                )
                Toast.makeText(
                    this,
                    getString(R.string.change_ip_error, ApiErrorRu.fromException(e)),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    } finally {
        binding.btnChangeIp.isEnabled = true
    }
}
