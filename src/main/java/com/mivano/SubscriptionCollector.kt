/*
 * Applies each non-null subscription update to the activity by storing it, rebinding the card,
 * scheduling the ending reminder and disconnecting if it has expired.
 */
package com.mivano

import com.mivano.data.models.Subscription
import kotlinx.coroutines.flow.FlowCollector

class SubscriptionCollector(
    private val activity: MainActivity,
) : FlowCollector<Subscription?> {
    override suspend fun emit(value: Subscription?) {
        // Null emissions are ignored, so the current subscription and card stay as they were.
        value?.let {
            // The deleted-key code logs out and skips every other step, so such a subscription is
            // never stored or shown.
            if (it.code.equals("KEY_DELETED_IN_PANEL", ignoreCase = true)) {
                activity.handleInvalidKeyLogout()
                return
            }
            activity.currentSubscription = it
            activity.bindSubscriptionCard(it, "network")
            activity.scheduleSubscriptionEndingReminder(it)
            activity.disconnectVpnIfSubscriptionExpired()
        }
    }
}
