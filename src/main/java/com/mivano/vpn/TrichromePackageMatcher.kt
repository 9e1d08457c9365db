/*
 * True when the string contains trichrome, whatever its letter case.
 */
package com.mivano.vpn

internal object TrichromePackageMatcher : (String) -> Boolean {
    override fun invoke(it: String) =
        it.contains("trichrome", ignoreCase = true)
}
