/*
 * Maps an ApplicationInfo to its package name, usable as a function value.
 */
package com.mivano.vpn

import android.content.pm.ApplicationInfo

internal object ClearnetCompanionPackageName : (ApplicationInfo) -> String {
    override fun invoke(it: ApplicationInfo) = it.packageName
}
