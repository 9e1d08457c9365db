/*
 * Shows the update dialog for one update response on the given activity, using its preferences.
 */
package com.mivano

import com.mivano.data.models.AppUpdateResponse
import com.mivano.utils.AppUpdateDialogHelper

class AppUpdateCheckJob(
    private val activity: MainActivity,
    private val info: AppUpdateResponse
) {
    fun run() {
        // Nothing is shown once the activity is finishing or destroyed, so no dialog targets a
        // closing window.
        if (activity.isFinishing || activity.isDestroyed) return
        AppUpdateDialogHelper.showDialog(activity, info, activity.prefs)
    }
}
