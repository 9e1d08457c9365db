package com.mivano.vpn

import android.content.pm.ApplicationInfo

/** Package name of an app, for the per-app picker list. */
internal object SelectableAppPackageName : (ApplicationInfo) -> String {
    override fun invoke(ai: ApplicationInfo): String = ai.packageName
}
