/*
 * Drives the announcement overlay from a flow of nullable announcements. Null hides the banner; a
 * value shows its text and starts a timer that dismisses it through the view model after
 * announcementAutoDismissMs. Each emission cancels the activity's previous
 * announcementAutoDismissJob before doing anything else, so an older timer is stopped before a new
 * one is stored.
 */
package com.mivano

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.mivano.data.models.AppAnnouncement
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AnnouncementBannerCollector(
    private val activity: MainActivity,
) : FlowCollector<AppAnnouncement?> {
    override suspend fun emit(announcement: AppAnnouncement?) {
        activity.announcementAutoDismissJob?.cancel()
        activity.announcementAutoDismissJob = null
        if (announcement == null) {
            activity.binding.announcementOverlay.visibility = View.GONE
        } else {
            activity.binding.announcementOverlay.visibility = View.VISIBLE
            activity.binding.announcementText.text = announcement.text
            val announcementId = announcement.id
            activity.announcementAutoDismissJob =
                activity.lifecycleScope.launch {
                    delay(activity.announcementAutoDismissMs)
                    val currentBanner = activity.viewModel.announcementBanner.value
                    // Comparing ids keeps a late timer from dismissing a newer announcement that
                    // replaced this one.
                    if (currentBanner?.id == announcementId) {
                        activity.viewModel.dismissAnnouncementBanner()
                    }
                }
        }
    }
}
