/*
 * Keeps an app if it has a launch intent or lacks the system flag, so launchable system apps still
 * appear.
 */
package com.mivano.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

/** Per-app picker list filter: launchable or non-system apps. */
internal class SelectableAppFilter(
    private val pm: PackageManager,
) : (ApplicationInfo) -> Boolean {
    override fun invoke(ai: ApplicationInfo): Boolean =
        pm.getLaunchIntentForPackage(ai.packageName) != null ||
            (ai.flags and ApplicationInfo.FLAG_SYSTEM) == 0
}
