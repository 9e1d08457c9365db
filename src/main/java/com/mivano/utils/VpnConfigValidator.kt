package com.mivano.utils

import android.net.Uri
import org.json.JSONObject

object VpnConfigValidator {

    /**
     * Compared against the trimmed text before any parsing, so a 31-character string is rejected
     * even if it is a well-formed link.
     */
    private const val MIN_LEN = 32

    /**
     * The positional flags mean xhttp is not required on its own, but the strict Reality checks
     * are. Those checks still demand type xhttp or splithttp, both in links and in the JSON
     * transport.
     */
    fun reasonIfInvalid(config: String): String? = validateConfigBody(config, false, true)

    fun isValid(config: String): Boolean = reasonIfInvalid(config) == null

    /** Проверка без требований xHTTP и Reality. */
    fun reasonIfInvalidApiPrimaryTlsField(rawPrimary: String): String? =
        validateConfigBody(rawPrimary, requireXhttp = false, requireXhttpReality = false)

    /** Строгая проверка VLESS+XHTTP+Reality не выполняется для полосы main_tls_payload. */
    fun reasonIfInvalidEmittedAfterIngest(emitted: String, activeProfileLane: String): String? {
        // Surrounding whitespace in the lane is ignored, but the comparison is case-sensitive, so
        // a lane that differs only in letter case still gets the strict Reality checks.
        val requireReality = !activeProfileLane.trim().equals(PreferencesManager.USERCONFIG_PROFILE_LANE_MAIN_TLS, ignoreCase = false)
        return validateConfigBody(emitted, requireXhttp = false, requireXhttpReality = requireReality)
    }

    /**
     * Always returns null for any root, so expanded sing-box JSON never fails here.
     */
    fun reasonIfExpandedSingboxViolatesUnifiedPreCore(root: JSONObject): String? = null

    internal fun validateConfigBody(
        config: String,
        requireXhttp: Boolean,
        requireXhttpReality: Boolean
    ): String? {
        // Trimming first keeps leading whitespace from affecting both the length check and the
        // prefix checks below.
        val c = config.trim()
        if (c.length < MIN_LEN) return "Конфиг слишком короткий или пустой."
        if (c.startsWith("vless://", ignoreCase = true)) {
            return validateVlessShare(c, requireXhttp, requireXhttpReality)
        }
        // JSON is recognised by a leading brace and the raw key text, without parsing. A profile
        // with only "inbounds" passes, unless strict Reality is requested; then it fails for
        // missing outbounds.
        if (c.startsWith("{") && (c.contains("\"outbounds\"") || c.contains("\"inbounds\""))) {
            // jsonMentionsVlessXhttp answers true for JSON it cannot parse, so this check alone
            // does not reject broken JSON.
            if (requireXhttp && !jsonMentionsVlessXhttp(c)) {
                return "Ожидался профиль sing-box с VLESS и transport=xhttp."
            }
            if (requireXhttpReality) {
                return jsonViolatesStrictVlessXhttpReality(c)
            }
            return null
        }
        // Reached for any other input, such as another URI scheme or a JSON array.
        return "Поддерживается только ссылка vless:// или готовый JSON sing-box."
    }

    /** Проверяет первую строку ссылки vless:// на транспорт xhttp или splithttp. */
    private fun isVlessXhttpShare(vlessLine: String): Boolean {
        val t = vlessLine.lines().firstOrNull()?.trim() ?: return false
        if (!t.startsWith("vless://", ignoreCase = true)) return false
        val uri = try {
            Uri.parse(t)
        } catch (e: Exception) {
            return false
        }
        val type = uri.getQueryParameter("type")?.lowercase()?.trim().orEmpty()
        // A missing or blank type is treated as not xhttp, and only the two transport names count.
        if (type.isEmpty()) return false
        return type == "xhttp" || type == "splithttp"
    }

    private fun validateVlessShare(vlessLine: String, requireXhttp: Boolean, requireXhttpReality: Boolean): String? {
        // Проверяется только первая строка конфига
        val t = vlessLine.lines().firstOrNull()?.trim() ?: return "Пустая строка конфига."
        if (!t.startsWith("vless://", ignoreCase = true)) return null
        val uri = try {
            Uri.parse(t)
        } catch (e: Exception) {
            return "Не удалось разобрать ссылку vless://."
        }
        val type = uri.getQueryParameter("type")?.lowercase()?.trim().orEmpty()
        // The value is lowercased, so type=XHTTP is accepted. A missing type becomes an empty
        // string and fails when xhttp is required.
        if (requireXhttp && type != "xhttp" && type != "splithttp") {
            return "Требуется type=xhttp (или splithttp) в профиле VLESS."
        }
        // The strict field check runs before the port check, so its reason is reported first.
        if (requireXhttpReality) {
            vlessStrictXhttpRealityReason(uri)?.let { return it }
            exclusiveRealityPort18443Reason(uri)?.let { return it }
        }
        return null
    }

    /** Проверка порта Reality сейчас ничего не запрещает. */
    internal fun exclusiveRealityPort18443Reason(uri: Uri): String? = null

    /** Reality задан явно через security=reality либо подразумевается при непустом pbk и пустом или none security. */
    internal fun uriImpliesReality(security: String, pbk: String): Boolean {
        // Examples: security="" with pbk="abc" gives true; security="tls" with pbk="abc" gives
        // false; security="reality" with a blank pbk gives true.
        if (security.equals("reality", ignoreCase = true)) return true
        if (pbk.isBlank()) return false
        if (security.isEmpty()) return true
        if (security.equals("none", ignoreCase = true)) return true
        return false
    }

    internal fun vlessStrictXhttpRealityReason(uri: Uri): String? {
        val type = uri.getQueryParameter("type")?.lowercase()?.trim().orEmpty()
        if (type != "xhttp" && type != "splithttp") {
            return "Требуется VLESS+XHTTP+Reality: в ссылке должен быть type=xhttp."
        }
        val sec = uri.getQueryParameter("security")?.lowercase()?.trim().orEmpty()
        // Only an explicit reality is accepted here. A link that sets pbk but leaves security
        // empty fails, even though uriImpliesReality would treat it as Reality.
        if (!sec.equals("reality", ignoreCase = true)) {
            return "Требуется параметр security=reality."
        }
        val pbk = uri.getQueryParameter("pbk")?.trim().orEmpty()
        val sid = uri.getQueryParameter("sid")?.trim().orEmpty()
        val sni = uri.getQueryParameter("sni")?.trim().orEmpty()
        val hostAuth = uri.host?.trim().orEmpty()
        val pathH = uri.getQueryParameter("path")?.trim().orEmpty()
        // The fields are checked in the order path, pbk, sid, sni, and only the first missing one
        // is reported.
        if (pathH.isBlank()) return "Задайте параметр path для транспорта xHTTP."
        if (pbk.isBlank()) return "Для Reality не задан публичный ключ (pbk)."
        if (sid.isBlank()) return "Для Reality не задан короткий идентификатор sid (short_id)."
        if (sni.isBlank()) return "Задайте параметр sni для Reality."
        val fromHost = uri.getQueryParameter("host")?.trim().orEmpty()
        // The HTTP host is taken from the host parameter, then from the URI host, then from sni.
        val xhttpHost = fromHost.ifBlank { hostAuth.ifBlank { sni } }
        if (xhttpHost.isBlank()) {
            return "Для xHTTP нужны host (HTTP Host), sni или адрес узла."
        }
        return null
    }

    private fun jsonViolatesStrictVlessXhttpReality(json: String): String? {
        val root = try {
            JSONObject(json)
        } catch (e: Exception) {
            return "JSON профиля повреждён."
        }
        // A profile with inbounds but no outbounds array ends here.
        val outs = root.optJSONArray("outbounds") ?: return "В JSON нет outbounds."
        // Entries that are not objects or not type vless are skipped. The first VLESS outbound
        // decides the result through its returns below, and any later outbounds are never
        // examined.
        for (i in 0 until outs.length()) {
            val ob = outs.optJSONObject(i) ?: continue
            if (!ob.optString("type").equals("vless", ignoreCase = true)) continue
            val tr = ob.optJSONObject("transport") ?: return "VLESS outbound без transport (нужен xhttp)."
            val ttype = tr.optString("type", "").lowercase()
            if (ttype != "xhttp" && ttype != "splithttp") return "Требуется transport type=xhttp (или splithttp)."
            if (tr.optString("path", "").isEmpty()) return "Задайте transport.path для xHTTP."
            val tls = ob.optJSONObject("tls") ?: return "VLESS+xhttp без tls."
            // optBoolean defaults to false, so an absent enabled key counts as disabled, here and
            // for reality below.
            if (!tls.optBoolean("enabled", false)) return "Для Reality tls.enabled должен быть true."
            val reality = tls.optJSONObject("reality") ?: return "Не задан блок tls.reality."
            if (!reality.optBoolean("enabled", false)) return "У tls.reality не включено enabled."
            if (reality.optString("public_key", "").isEmpty()) return "В tls.reality не задан public_key."
            if (reality.optString("short_id", "").isEmpty()) return "В tls.reality не задан short_id."
            if (tls.optString("server_name", "").isEmpty()) return "В tls не задан server_name (внешний SNI)."
            return null
        }
        // Reached only when no outbound has type vless.
        return "В профиле нет VLESS outbound."
    }

    private fun jsonMentionsVlessXhttp(json: String): Boolean {
        // Unparseable JSON or a missing outbounds array yields true, so the absence is not
        // reported by this check.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return true
        val outs = root.optJSONArray("outbounds") ?: return true
        for (i in 0 until outs.length()) {
            val o = outs.optJSONObject(i) ?: continue
            if (!o.optString("type").equals("vless", ignoreCase = true)) continue
            // As in the strict check, only the first VLESS outbound is judged, and a missing
            // transport fails it.
            val tr = o.optJSONObject("transport") ?: return false
            val ttype = tr.optString("type", "").lowercase()
            return ttype == "xhttp" || ttype == "splithttp"
        }
        // With no VLESS outbound at all, the profile is not rejected here.
        return true
    }
}
