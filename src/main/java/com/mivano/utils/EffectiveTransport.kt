/*
 * Maps a user setting or a config's declared transport onto exactly one of two strings, "tcp" or
 * "xhttp". effectiveFromConfigRaw reads the config first and uses normalizedUserChoice on the
 * fallback only when the config yields no known type.
 */
package com.mivano.utils

import android.net.Uri
import org.json.JSONObject

/** Транспорт VLESS ("tcp" или "xhttp"): выбор пользователя и фактический транспорт конфига. */
object EffectiveTransport {

    /** "tcp" stays "tcp"; anything else, blank included, is "xhttp". */
    fun normalizedUserChoice(raw: String?): String =
        if (raw?.trim()?.lowercase() == "tcp") "tcp" else "xhttp"

    /**
     * Transport named by the config itself: `type=` of the first vless:// line, or the transport
     * type of the first vless outbound of a sing-box JSON. When the config names none, [fallback]
     * decides.
     */
    fun effectiveFromConfigRaw(configRaw: String, fallback: String): String {
        val c = configRaw.trim()
        val type = runCatching {
            when {
                c.startsWith("vless://", ignoreCase = true) ->
                    Uri.parse(c.lineSequence().first().trim()).getQueryParameter("type")
                c.startsWith("{") -> {
                    // Malformed JSON makes JSONObject throw; runCatching turns that into null,
                    // which also ends in the fallback.
                    val outbounds = JSONObject(c).optJSONArray("outbounds")
                    (0 until (outbounds?.length() ?: 0))
                        .mapNotNull { outbounds?.optJSONObject(it) }
                        .firstOrNull { it.optString("type").equals("vless", ignoreCase = true) }
                        ?.optJSONObject("transport")?.optString("type")
                }
                else -> null
            }
        }.getOrNull()?.trim()?.lowercase()
        return when (type) {
            "tcp" -> "tcp"
            "xhttp", "splithttp" -> "xhttp"
            else -> normalizedUserChoice(fallback)
        }
    }
}
