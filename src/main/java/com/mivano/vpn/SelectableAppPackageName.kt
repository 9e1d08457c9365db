package com.mivano.vpn

import android.content.pm.ApplicationInfo

/** Package names for [MivanoVpnService.selectableUserAppPackages]. */
internal object SelectableAppPackageName : (ApplicationInfo) -> String {
    override fun invoke(ai: ApplicationInfo): String = ai.packageName
}
