/*
 * Resets the fail streak, shows the ok text and sets the ready flag after a successful probe,
 * doing nothing once the activity is finishing or destroyed.
 */
package com.mivano

import android.view.View

internal class InternetProbeAfterTunSuccess(
    private val activity: MainActivity,
) {
    fun run() {
        with(activity) {
            if (isFinishing || isDestroyed) return
            internetProbeFailStreak = 0
            binding.internetCheckText.text = getString(R.string.internet_check_ok)
            binding.internetCheckText.visibility = View.VISIBLE
            vpnInternetReady.value = true
        }
    }
}
