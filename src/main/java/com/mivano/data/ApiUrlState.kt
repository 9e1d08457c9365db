package com.mivano.data

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * База API для Retrofit; может обновляться через [setBase].
 *
 * ### Инвариант
 *  * Значение [currentBase] — URL с путём `/`, без `query/fragment`, с **одним** завершающим `/`.
 *    Пустая или неразбираемая строка откатывается к fallback-адресу.
 */
object ApiUrlState {
    /**
     * Volatile lets readers on other threads see the newest base without locking. Writes are
     * serialized by the synchronized setBase.
     */
    @Volatile
    var currentBase: String = normalizeOrFallback("https://pay.mirror-host.example/")
        private set

    @Synchronized
    fun setBase(raw: String) {
        val normalized = normalizeOrFallback(raw)
        if (normalized.isNotEmpty()) {
            currentBase = normalized
        }
    }

    /**
     * Приведение `raw` к виду `scheme://host[:port]/`:
     *  * обрезаем пробелы и разбираем URL;
     *  * путь заменяем на `/`, query и fragment сбрасываем;
     *  * гарантируем один `/` в конце;
     *  * пустая или невалидная строка → fallback-адрес.
     */
    fun normalizeOrFallback(raw: String): String {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return normalizeOrFallback("https://pay.mirror-host.example/")
        // Empty or unparsable input recurses once with the default address.
        val parsed = trimmed.toHttpUrlOrNull() ?: return normalizeOrFallback("https://pay.mirror-host.example/")
        val builder = parsed.newBuilder()
        // путь → `/`, без query и fragment
        builder.encodedPath("/")
        builder.query(null)
        builder.fragment(null)
        val url = builder.build().toString()
        // A slash is appended only when missing, which keeps exactly one trailing slash as
        // Retrofit requires.
        return if (url.endsWith("/")) url else "$url/"
    }
}
