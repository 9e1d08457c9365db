/*
 * Refreshes the subscription countdown once per second until expiry or scope cancellation; on
 * expiry it shows the inactive label, calls the expiry disconnect and stops.
 */
package com.mivano

import com.mivano.data.models.Subscription
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class SubscriptionCountdownRenderer(
    private val sub: Subscription,
    private val activity: MainActivity,
) {
    suspend fun run(scope: CoroutineScope) {
        with(activity) {
            while (scope.isActive) {
                // Remaining milliseconds come from the wall clock, so a device clock change shifts
                // the countdown.
                val left = sub.expiresAt.time - System.currentTimeMillis()
                if (left <= 0) {
                    binding.subscriptionCard.tvDaysLeft.text = inactiveSubscriptionLabel(sub)
                    disconnectVpnIfSubscriptionExpired()
                    break
                } else {
                    binding.subscriptionCard.tvDaysLeft.text = formatCountdown(left)
                    delay(1000)
                }
            }
        }
    }
}
