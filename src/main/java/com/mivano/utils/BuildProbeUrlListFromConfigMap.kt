package com.mivano.utils

/** Трим каждой строки для списка URL проб. */
internal object BuildProbeUrlListFromConfigMap : (String) -> String {
    /**
     * Whitespace-only lines trim down to empty strings.
     */
    override fun invoke(url: String) = url.trim()
}
