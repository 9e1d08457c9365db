/*
 * Reports whether a string contains telegram or telegra.ph, or ends with t.me, with case ignored.
 */
package com.mivano.vpn

internal object TelegramSuffixMatcher : (String) -> Boolean {
    override fun invoke(it: String) =
        it.contains("telegram", ignoreCase = true) ||
            it.endsWith("t.me", ignoreCase = true) ||
            it.contains("telegra.ph", ignoreCase = true)
}
