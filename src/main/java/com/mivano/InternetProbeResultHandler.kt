/*
 * Turns one internet probe result into the status text: true resets the fail streak and sets the
 * ready flag, null reports a timeout, and false reports a failure. The streak and the ready flag
 * are activity state shared across calls.
 */
package com.mivano

import android.view.View
import com.mivano.utils.Constants

internal class InternetProbeResultHandler(
    private val activity: MainActivity,
    private val ok: Boolean?,
    private val offerFollowUp: Boolean,
    private val scenario: String,
) {
    fun run() {
        with(activity) {
            if (isFinishing || isDestroyed) return
            if (ok == true) {
                internetProbeFailStreak = 0
                binding.internetCheckText.text = getString(R.string.internet_check_ok)
                binding.internetCheckText.visibility = View.VISIBLE
                vpnInternetReady.value = true
            } else if (ok == null) {
                internetProbeFailStreak++
                binding.internetCheckText.text = getString(R.string.internet_check_timeout)
                binding.internetCheckText.visibility = View.VISIBLE
                if (offerFollowUp) {
                    showInternetProbeFailureFollowUp(scenario)
                }
            } else if (!shouldSuppressInternetProbeFailUi()) {
                internetProbeFailStreak++
                if (vpnInternetReady.value && internetProbeFailStreak < Constants.VPN_INTERNET_UI_FAIL_STREAK_BEFORE_FAIL_TEXT) {
                    binding.internetCheckText.text = getString(R.string.internet_check_ok)
                    binding.internetCheckText.visibility = View.VISIBLE
                } else {
                    binding.internetCheckText.text = getString(R.string.internet_check_fail)
                    binding.internetCheckText.visibility = View.VISIBLE
                    if (offerFollowUp) {
                        showInternetProbeFailureFollowUp(scenario)
                    }
                }
            }
        }
    }
}
