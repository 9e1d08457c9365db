/*
 * Cleans a user-config body from the API by removing BOM characters and outer whitespace, then
 * returns the first vless line alone when some other non-JSON line comes before it. The declared
 * config format only causes diagnostic log entries when it disagrees with how the body looks, and
 * it never changes what is returned.
 */
package com.mivano.data

import com.mivano.debug.SessionRuntimeLog

/**
 * Клиентский гигиенический предохранитель: главная строка user-config — полный ключ vless.
 * Если первая строка не vless и не JSON, возвращается первая найденная строка vless.
 *
 * Тело, начинающееся с `{` (`singbox_json`), не трогаем — vless из хвоста не вырезаем.
 */
fun String.sanitizeUserConfigPayloadFromApi(configFormat: String?): String {
    // Removes every U+FEFF in the text, including ones in the middle, before trimming.
    val body = replace("\uFEFF", "").trim()
    if (body.isEmpty()) return body
    val fmt = configFormat?.trim()?.lowercase().orEmpty()
    // The first line is therefore the first non-blank line after trimming.
    val lines = body.lines().map { it.trim() }.filter { it.isNotEmpty() }
    val first = lines.firstOrNull() ?: return body
    val vless = lines.firstOrNull { it.startsWith("vless://", ignoreCase = true) }
    val hasVless = vless != null
    val startsJson = first.startsWith("{")
    // This block only logs.
    if (fmt.isNotEmpty()) {
        val vlessFmt = fmt == "vless_uri" || fmt == "vless"
        val jsonFmt = fmt == "singbox_json" || fmt == "json"
        if (vlessFmt && startsJson && !hasVless) {
            SessionRuntimeLog.log(
                null,
                "user-config-contract",
                "H389",
                "sanitizeUserConfigPayloadFromApi",
                "config_format_vless_uri_but_body_starts_json",
                data = mapOf("head" to body.take(32)),
            )
        }
        if (jsonFmt && hasVless && !startsJson) {
            SessionRuntimeLog.log(
                null,
                "user-config-contract",
                "H389",
                "sanitizeUserConfigPayloadFromApi",
                "config_format_singbox_json_but_body_vless",
                data = mapOf("head" to body.take(48)),
            )
        }
    }
    if (vless != null && !first.startsWith("vless://", ignoreCase = true) && !first.startsWith("{")) {
        SessionRuntimeLog.log(
            null,
            "user-config-contract",
            "H390",
            "sanitizeUserConfigPayloadFromApi",
            "vless_line_promoted_past_prefix",
            data = mapOf("firstLineHead" to first.take(28)),
        )
        return vless
    }
    // This keeps inner lines and line breaks as they were; only BOM characters and outer
    // whitespace are removed.
    return body
}
