package com.mivano.utils

/** Непустые строки списка проб. */
internal object BuildProbeUrlListFromConfigFilter : (String) -> Boolean {
    /**
     * Rejects only the empty string; whitespace-only lines pass unless trimmed first.
     */
    override fun invoke(url: String) = url.isNotEmpty()
}
