package com.mivano.utils

/** Трим строк для начала списка URL-кандидатов пробы задержки Clash. */
internal object ClashCoreDelayHeadMap : (String) -> String {
    /**
     * Whitespace-only lines trim down to empty strings.
     */
    override fun invoke(url: String) = url.trim()
}
