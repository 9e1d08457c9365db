package com.mivano.utils

/** Непустые строки для начала списка URL-кандидатов. */
internal object ClashCoreDelayHeadFilter : (String) -> Boolean {
    /**
     * Rejects only the empty string; whitespace-only lines pass unless trimmed first.
     */
    override fun invoke(url: String) = url.isNotEmpty()
}
