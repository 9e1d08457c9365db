package com.mivano.data

import l5.l_2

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
        val parsed = l_2.q(trimmed) ?: return normalizeOrFallback("https://pay.mirror-host.example/")
        val builder = parsed.f()
        // путь → `/`, без query и fragment
        builder.g(0, 1, "/")
        builder.c(null)
        builder.h = null
        val as_str = builder.b().i
        // A slash is appended only when missing, which keeps exactly one trailing slash as
        // Retrofit requires.
        return if (as_str.endsWith("/")) as_str else "$as_str/"
    }
}
