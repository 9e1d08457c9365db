/*
 * Converts an Xray-style XHTTP `downloadSettings` object into the sing-box download transport form
 * and decides whether such a block merely repeats the main plain-TLS connection. Normalization
 * works on a copy: it flattens address and port into `server`/`server_port`, falls back to the
 * dial address, builds a sing-box `tls` block from reality or TLS settings or the parent TLS,
 * adjusts plain-TLS ALPN, inherits path and host, and finally drops keys outside a whitelist. The
 * mirror check compares outbound, transport and download field by field and returns true only when
 * every compared field agrees.
 */
package com.mivano.vpn

import org.json.JSONArray
import org.json.JSONObject

/**
 * Нормализация `downloadSettings` XHTTP из VLESS к sing-box transport (download):
 * плоская форма `server` / `server_port`, Xray `tlsSettings` / `realitySettings` → sing-box `tls` (reality / tls).
 */
internal fun normalizeXhttpDownloadSettingsForSingbox(
    raw: JSONObject,
    dialServer: String,
    dialPort: Int,
    parentTls: JSONObject?,
    /** sing-box `transport.path` основного потока — если в `downloadSettings` не задан свой `path`. */
    mainTransportPath: String? = null,
    /** sing-box `transport.host` основного потока — если в `downloadSettings` нет `host`. */
    mainTransportHost: String? = null,
): JSONObject? {
    // Deep copy through JSON text, so later puts and removes never touch the caller's `raw`
    // object.
    val ds = JSONObject(raw.toString())
    // Xray может класть хост dialout в `address`, а не в `server`.
    val addr = optAnyNonEmpty(ds, "address")
    if (addr.isNotEmpty() && ds.optString("server", "").isEmpty()) {
        ds.put("server", addr)
        ds.remove("address")
    }
    // A positive `port`, given as a number or a numeric string such as 8443, becomes `server_port`
    // 8443 unless `server_port` is already positive, and then `port` is removed.
    val portNum =
        when {
            ds.optInt("port", 0) > 0 -> ds.optInt("port", 0)
            ds.opt("port") is Number -> (ds.opt("port") as Number).toInt()
            else -> 0
        }
    if (portNum > 0 && ds.optInt("server_port", 0) <= 0) {
        ds.put("server_port", portNum)
        ds.remove("port")
    }
    // Если в downloadSettings нет сервера или порта — берём адрес и порт dial (порт по умолчанию 443).
    val fb = dialServer.trim()
    // With dialPort 0 or negative, the fallback port is 443.
    val defPort = if (dialPort > 0) dialPort else 443
    if (ds.optString("server", "").isEmpty() && fb.isNotEmpty()) {
        ds.put("server", fb)
    }
    if (ds.optInt("server_port", 0) <= 0) {
        ds.put("server_port", defPort)
    }
    // Null means no server could be found: `server`, `address` and the trimmed dialServer are all
    // empty.
    if (ds.optString("server", "").isEmpty() || ds.optInt("server_port", 0) <= 0) return null

    val securityRaw = ds.optString("security", "").lowercase()
    val tlsSettings = ds.optJSONObject("tlsSettings")
    val realitySettings = ds.optJSONObject("realitySettings")

    fun realityPublicKey(o: JSONObject): String =
        o.optString("publicKey", "").ifEmpty { o.optString("public_key", "") }

    fun realityShortId(o: JSONObject): String =
        o.optString("shortId", "").ifEmpty { o.optString("short_id", "") }

    // An existing `tls` block is kept as it is. When security is empty and both settings objects
    // exist, the reality branch wins because it is tested first.
    if (!ds.has("tls")) {
        when {
            realitySettings != null && (securityRaw == "" || securityRaw == "reality") -> {
                val tls = JSONObject().put("enabled", true)
                tls.put("server_name", realitySettings.optString("serverName", ""))
                val pk = realityPublicKey(realitySettings)
                val reality =
                    JSONObject()
                        .put("enabled", true)
                        .put("public_key", pk)
                val sid = realityShortId(realitySettings)
                // `public_key` is always written, even when empty, while `short_id` and `utls` are
                // added only when their source strings are non-empty.
                if (sid.isNotEmpty()) reality.put("short_id", sid)
                tls.put("reality", reality)
                val fp = realitySettings.optString("fingerprint", "")
                if (fp.isNotEmpty()) {
                    tls.put("utls", JSONObject().put("enabled", true).put("fingerprint", fp))
                }
                ds.put("tls", tls)
                ds.remove("realitySettings")
                ds.remove("tlsSettings")
                ds.remove("security")
            }

            tlsSettings != null && (securityRaw == "" || securityRaw == "tls") -> {
                val tls = JSONObject().put("enabled", true)
                tls.put("server_name", tlsSettings.optString("serverName", ""))
                tls.put("insecure", tlsSettings.optBoolean("allowInsecure", false))
                val alpnRaw = tlsSettings.opt("alpn")
                when (alpnRaw) {
                    is JSONArray -> tls.put("alpn", alpnRaw)
                    is String -> if (alpnRaw.trim().isNotEmpty()) {
                        tls.put("alpn", JSONArray().put(alpnRaw.trim()))
                    }
                }
                ds.put("tls", tls)
                ds.remove("tlsSettings")
                ds.remove("realitySettings")
                ds.remove("security")
            }

            // Null is returned when security names reality or tls without the matching settings
            // object, or names any other value such as "xtls". With "none" or empty security and
            // no settings, no branch matches and the code continues without TLS.
            securityRaw == "reality" && realitySettings == null -> return null
            securityRaw == "tls" && tlsSettings == null -> return null
            securityRaw.isNotEmpty() && securityRaw != "none" -> return null
        }
    }
    // Without its own TLS, the download stream inherits a deep copy of the main outbound's TLS
    // block.
    if (!ds.has("tls") && parentTls != null) {
        ds.put("tls", JSONObject(parentTls.toString()))
    }
    // TLS/REALITY для sing-box только в блоке `tls`, не тянем сырые поля Xray в transport.
    ds.remove("tlsSettings")
    ds.remove("realitySettings")
    ds.remove("security")
    ds.remove("address")
    if (ds.optInt("server_port", 0) > 0) ds.remove("port")
    // Для обычного TLS (не REALITY): убираем utls и задаём alpn h2 + http/1.1, если он пуст или только http/1.1.
    val tlsObj = ds.optJSONObject("tls")
    // This applies to enabled non-reality TLS only. A missing ALPN, an empty string, the string
    // "http/1.1" or an empty array becomes ["h2","http/1.1"]. An array such as ["http/1.1"] is
    // left unchanged.
    if (tlsObj != null) {
        val rls = tlsObj.optJSONObject("reality")
        val isReality = rls != null && rls.optBoolean("enabled", false)
        if (!isReality && tlsObj.optBoolean("enabled", false)) {
            tlsObj.remove("utls")
            when {
                !tlsObj.has("alpn") ->
                    tlsObj.put("alpn", JSONArray().put("h2").put("http/1.1"))

                tlsObj.opt("alpn") is String -> {
                    val a = (tlsObj.opt("alpn") as String).trim().lowercase()
                    if (a.isEmpty() || a == "http/1.1") {
                        tlsObj.put("alpn", JSONArray().put("h2").put("http/1.1"))
                    }
                }

                tlsObj.opt("alpn") is JSONArray && (tlsObj.optJSONArray("alpn")?.length() == 0) ->
                    tlsObj.put("alpn", JSONArray().put("h2").put("http/1.1"))
            }
        }
    }
    // Path and host are inherited from the main transport only when the download block's own value
    // is empty, and the inherited value is trimmed first.
    val p = mainTransportPath?.trim().orEmpty()
    if (p.isNotEmpty() && ds.optString("path", "").isEmpty()) {
        ds.put("path", p)
    }
    val h = mainTransportHost?.trim().orEmpty()
    if (h.isNotEmpty() && ds.optString("host", "").isEmpty()) {
        ds.put("host", h)
    }
    // The whitelist is applied last, so every key added above (server, server_port, tls, path,
    // host) must stay in the allowed set or it would be stripped here.
    stripUnknownKeysFromXhttpDownloadSettings(ds)
    return ds
}

/**
 * Returns the first key whose string value is non-empty, in argument order, or an empty string.
 */
private fun optAnyNonEmpty(obj: JSONObject, vararg names: String): String {
    for (n in names) {
        val s = obj.optString(n, "")
        if (s.isNotEmpty()) return s
    }
    return ""
}

/**
 * Ключи transport XHTTP, допустимые в sing-box.
 * Остальное из VLESS `downloadSettings` отбрасывается.
 */
private val SINGBOX_XHTTP_DOWNLOAD_ALLOWED_KEYS =
    setOf(
        "server",
        "server_port",
        "host",
        "path",
        "headers",
        "domainStrategy",
        "xPaddingBytes",
        "noGRPCHeader",
        "noSSEHeader",
        "scMaxEachPostBytes",
        "scMinPostsIntervalMs",
        "scMaxBufferedPosts",
        "scStreamUpServerSecs",
        "xmux",
        "tls",
        "detour",
    )

/**
 * Returns how many keys were removed. For example, keys server, port and foo give 2, because
 * `port` and `foo` are not allowed.
 */
fun stripInvalidSingboxKeysFromXhttpDownloadSettings(ds: JSONObject): Int {
    val before = ds.keys().asSequence().toList()
    stripUnknownKeysFromXhttpDownloadSettings(ds)
    val after = ds.keys().asSequence().toSet()
    return before.count { it !in after }
}

private fun stripUnknownKeysFromXhttpDownloadSettings(ds: JSONObject) {
    val toDrop =
        ds.keys().asSequence().filter { it !in SINGBOX_XHTTP_DOWNLOAD_ALLOWED_KEYS }.toList()
    for (k in toDrop) ds.remove(k)
}

/** Токены ALPN из TLS-блока: обрезанные, в нижнем регистре, без пустых. */
private fun tlsAlpnTokensLower(tls: JSONObject): List<String> =
    when (val x = tls.opt("alpn")) {
        // For example, the array [" H2 ", "", "http/1.1"] yields ["h2","http/1.1"]. Any other
        // value type yields an empty list.
        null -> emptyList()
        is String -> if (!x.isBlank()) listOf(x.trim().lowercase()) else emptyList()
        is JSONArray -> (0 until x.length()).map { x.optString(it).trim().lowercase() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }

/**
 * A string host is trimmed. For an array, the first element is returned untrimmed.
 */
private fun xhttpHostFromTransportJson(tr: JSONObject): String {
    val o = tr.opt("host") ?: return ""
    return when (o) {
        is String -> o.trim()
        is JSONArray -> if (o.length() > 0) o.optString(0) else ""
        else -> ""
    }
}

/**
 * Any failed check returns false. Both sides must be VLESS over XHTTP with enabled, non-reality
 * TLS, and must share the same server, port, path, host, SNI and insecure flag and compatible
 * ALPN.
 */
internal fun isPlainTlsXhttpDownloadSettingsRedundantMirror(
    outbound: JSONObject,
    transport: JSONObject,
    download: JSONObject,
): Boolean {
    if (!outbound.optString("type", "").equals("vless", ignoreCase = true)) return false
    if (!transport.optString("type", "").equals("xhttp", ignoreCase = true)) return false
    val ot = outbound.optJSONObject("tls") ?: return false
    if (ot.optJSONObject("reality")?.optBoolean("enabled", false) == true) return false
    if (!ot.optBoolean("enabled", false)) return false
    val dt = download.optJSONObject("tls") ?: return false
    if (dt.optJSONObject("reality")?.optBoolean("enabled", false) == true) return false
    if (!dt.optBoolean("enabled", false)) return false
    // h2 в TLS downloadSettings — не считаем зеркалом.
    if (tlsAlpnTokensLower(dt).any { it == "h2" }) return false
    val os = outbound.optString("server", "")
    if (os.isEmpty()) return false
    if (download.optString("server", "") != os) return false
    // A missing or non-positive port counts as 443 on both sides, so 0 and 443 compare equal.
    val op = if (outbound.optInt("server_port", 0) > 0) outbound.optInt("server_port", 443) else 443
    val dp = if (download.optInt("server_port", 0) > 0) download.optInt("server_port", 443) else 443
    if (op != dp) return false
    // Only the download path and SNI are trimmed before comparison, so whitespace on the outbound
    // side makes the values differ.
    val pathOut = transport.optString("path", "")
    val pathDl = download.optString("path", "").trim()
    if (pathOut != pathDl) return false
    val hostOut = xhttpHostFromTransportJson(transport)
    val hostDl = download.optString("host", "")
    if (hostOut.isNotEmpty() && hostDl.isNotEmpty() && hostOut != hostDl) return false
    // Host задан только с одной стороны — не зеркало.
    if (hostOut.isEmpty() != hostDl.isEmpty()) return false
    val snOut = ot.optString("server_name", "")
    val snDl = dt.optString("server_name", "").trim()
    if (snOut != snDl) return false
    if (ot.optBoolean("insecure", false) != dt.optBoolean("insecure", false)) return false
    // ALPN: зеркало, если списки совпадают или один целиком входит в другой.
    val alpnOut = tlsAlpnTokensLower(ot).sorted()
    val alpnDl = tlsAlpnTokensLower(dt).sorted()
    // The lists are sorted first, so order is ignored. For example, outbound [h2, http/1.1] with
    // download [http/1.1] is a mirror, but outbound [] with download [http/1.1] is not, because
    // neither list is empty-contained in the other by these rules.
    when {
        alpnOut.isEmpty() && alpnDl.isEmpty() ->
            return true
        alpnOut == alpnDl ->
            return true
        // download только http/1.1, а основной поток с h2 — считаем зеркалом
        alpnDl.size == 1 && alpnDl.single() == "http/1.1" && "h2" in alpnOut ->
            return true
        alpnDl.isNotEmpty() && alpnDl.all { it in alpnOut } ->
            return true
        alpnOut.isNotEmpty() && alpnOut.all { it in alpnDl } ->
            return true
        else -> return false
    }
}
