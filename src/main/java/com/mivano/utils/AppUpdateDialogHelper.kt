/*
 * Decides whether a fetched update descriptor is worth offering, and shows a Material alert for
 * it. Both shouldOfferBackgroundUpdate and performManualCheck require a newer version code and a
 * non-blank https download URL. The manual path reports each rejection with a toast before it
 * reaches showDialog. A forced update drops the Later button and makes the dialog non-cancelable.
 * A dismissal stores the offered version code in preferences, so the background check stays quiet
 * until a higher code appears.
 */
package com.mivano.utils

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.mivano.BuildConfig
import com.mivano.R
import com.mivano.data.SubscriptionRepository
import com.mivano.data.fetchAppUpdateInfo
import com.mivano.data.models.AppUpdateResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateDialogHelper {

    fun shouldOfferBackgroundUpdate(
        info: AppUpdateResponse,
        prefs: PreferencesManager,
    ): Boolean {
        // Equal codes count as up to date, so only a strictly higher server code passes.
        if (info.latestVersionCode <= BuildConfig.VERSION_CODE) {
            return false
        }
        val url = info.downloadUrl.trim()
        if (url.isEmpty() || !url.startsWith("https://", ignoreCase = true)) {
            return false
        }
        // Forced updates ignore any earlier dismissal.
        if (info.forceUpdate) {
            return true
        }
        // Example: with a dismissed code of 41 and a server code of 42 this returns true; with a
        // dismissed code of 42 it returns false until the server reports 43.
        return prefs.dismissedAppUpdateServerCode < info.latestVersionCode
    }

    fun showDialog(
        activity: AppCompatActivity,
        info: AppUpdateResponse,
        prefs: PreferencesManager,
    ) {
        val message = activity.getString(
            R.string.app_update_message,
            info.latestVersionCode,
            BuildConfig.VERSION_CODE,
            BuildConfig.VERSION_NAME,
        )
        val builder =
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.app_update_title)
                .setMessage(message)
                .setPositiveButton(R.string.app_update_now, AppUpdateClickListener(activity, info, 0))
        // Forced updates leave no way out: there is no Later button, and back presses or outside
        // taps don't close the dialog.
        if (!info.forceUpdate) {
            builder.setNegativeButton(R.string.app_update_later, AppUpdateClickListener(prefs, info, 1))
        } else {
            builder.setCancelable(false)
        }
        builder.create().show()
    }

    @JvmStatic
    fun openUpdateLink(activity: AppCompatActivity, info: AppUpdateResponse, dialog: DialogInterface, which: Int) {
        // Swallows any exception, such as no app being able to handle the link, so a click on the
        // dialog never crashes.
        runCatching {
            activity.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(info.downloadUrl.trim()),
                ),
            )
        }
    }

    @JvmStatic
    fun dismissUpdateVersion(prefs: PreferencesManager, info: AppUpdateResponse, dialog: DialogInterface, which: Int) {
        // Storing the code rather than a flag lets a later, higher version be offered again.
        prefs.dismissedAppUpdateServerCode = info.latestVersionCode
    }

    fun performManualCheck(
        activity: AppCompatActivity,
        repository: SubscriptionRepository,
        prefs: PreferencesManager,
    ) {
        activity.lifecycleScope.launch {
            // Any fetch exception becomes null and is reported below as a failed check.
            val info = runCatching { repository.fetchAppUpdateInfo() }.getOrNull()
            withContext(Dispatchers.Main) {
                // The activity may have closed during the network call, so nothing is shown once
                // it is finishing or destroyed.
                if (activity.isFinishing || activity.isDestroyed) {
                    return@withContext
                }
                if (info == null) {
                    Toast.makeText(activity, R.string.app_update_check_failed, Toast.LENGTH_LONG)
                        .show()
                    return@withContext
                }
                if (info.latestVersionCode <= BuildConfig.VERSION_CODE) {
                    Toast.makeText(activity, R.string.app_update_up_to_date, Toast.LENGTH_SHORT)
                        .show()
                    return@withContext
                }
                val url = info.downloadUrl.trim()
                if (url.isEmpty() || !url.startsWith("https://", ignoreCase = true)) {
                    Toast.makeText(
                            activity,
                            R.string.app_update_invalid_download,
                            Toast.LENGTH_LONG,
                        )
                        .show()
                    return@withContext
                }
                showDialog(activity, info, prefs)
            }
        }
    }
}
