package com.mivano.vpn

import android.net.Uri
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

private const val VLESS_SHARE_LOG_TAG = "VlessShareToSingBox"

/**
 * Every entry is lowercase, because warnUnknownVlessUriQueryKeys compares each parameter name only
 * after trimming and lowercasing it.
 */
private val KNOWN_VLESS_URI_QUERY_KEYS: Set<String> =
    setOf(
        "encryption",
        "security",
        "type",
        "sni",
        "pbk",
        "sid",
        "fp",
        "host",
        "path",
        "x_padding",
        "flow",
        "allowinsecure",
        "insecure",
        "mode",
        "xhttp_mode",
        "alpn",
        "remark",
        "servicename",
        "mux",
        "muxtype",
        "extra",
        "dl",
    )

/**
 * Преобразует VLESS share-link в минимальный sing-box JSON (dns, outbounds, route).
 * `ws` и `grpc` получают объект transport; для прочих транспортов, кроме `xhttp`, тип уходит в
 * поле outbound `network`.
 */
internal fun singboxJsonFromVlessShareLink(raw: String): String? {
    val link =
        raw
            .trim()
            .removePrefix("\uFEFF")
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("vless://", ignoreCase = true) }
            ?: return null
    val uri =
        try {
            Uri.parse(link)
        } catch (e: Exception) {
            return null
        }
    warnUnknownVlessUriQueryKeys(uri)

    // The URI user-info part is taken as the UUID; a missing or blank UUID or host makes the whole
    // conversion return null.
    val uuid = uri.userInfo?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val host = uri.host?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Android's Uri.port is -1 when the link has no port, so port 443 is used in that case.
    val port = uri.port.takeIf { it > 0 } ?: 443
    val security = uri.getQueryParameter("security")?.lowercase()?.trim().orEmpty()
    val pbkParam = uri.getQueryParameter("pbk")?.trim().orEmpty()
    // The SNI falls back to the server host and is reused later as the XHTTP host and the
    // WebSocket Host header.
    val sni = uri.getQueryParameter("sni")?.trim()?.takeIf { it.isNotEmpty() } ?: host
    val sid = uri.getQueryParameter("sid").orEmpty()
    val fingerprint = uri.getQueryParameter("fp")?.trim()?.takeIf { it.isNotEmpty() } ?: "ios"
    // `splithttp` is the older name of `xhttp`.
    val transport = (uri.getQueryParameter("type")?.lowercase()?.takeIf { it.isNotEmpty() } ?: "tcp").let { if (it == "splithttp") "xhttp" else it }
    // Either name counts when its value is "true" in any case; the flag only reaches the JSON in
    // the non-REALITY branch.
    val insecureFlag =
        uri.getQueryParameter("allowInsecure")?.trim().equals("true", ignoreCase = true) ||
            uri.getQueryParameter("insecure")?.trim().equals("true", ignoreCase = true)

    // A non-empty pbk selects REALITY and accepts security that is empty, reality or none. For
    // example, pbk=abc&security=tls returns null. Without pbk, security must be tls, so
    // security=none or a missing value also returns null.
    val tls =
        if (pbkParam.isNotEmpty()) {
            if (security.isNotEmpty() && security != "reality" && security != "none") return null
            val reality =
                JSONObject()
                    .put("enabled", true)
                    .put("public_key", pbkParam)
                    .apply { if (sid.isNotEmpty()) put("short_id", sid) }
            JSONObject()
                .put("enabled", true)
                .put("server_name", sni)
                .put("reality", reality)
        } else {
            if (!security.equals("tls", ignoreCase = true)) return null
            JSONObject()
                .put("enabled", true)
                .put("server_name", sni)
                .put("insecure", insecureFlag)
        }

    // Must run after the TLS object exists, because it reads the reality key and server_name from
    // it.
    applyAlpnAndUtls(tls, uri, transport, fingerprint)

    val outbound =
        JSONObject(
            mapOf(
                "type" to "vless",
                "tag" to "proxy",
            ),
        ).put("server", host)
            .put("server_port", port)
            .put("uuid", uuid)
            .put("tls", tls)
    // Only names that are not four-octet IPv4 literals get a resolver. It points at the dns-direct
    // server defined below, so IPv6 literals and domain names both receive it.
    if (!hostLooksLikeIpv4Literal(host)) {
        outbound.put("domain_resolver", "dns-direct")
    }

    if (transport == "xhttp") {
        val transportHost =
            uri.getQueryParameter("host")?.trim()?.takeIf { it.isNotEmpty() } ?: sni
        // An empty or missing path becomes "/".
        val pathRaw =
            uri.getQueryParameter("path")
                ?.trim()
                .orEmpty()
                .let { p -> if (p.isEmpty()) "/" else p }
        val padding =
            uri.getQueryParameter("x_padding")?.trim()?.takeIf { it.isNotEmpty() }
        // Padding is appended as a query value: path /a with x_padding=p gives /a?x_padding=p,
        // while /a?b=1 gives /a?b=1&x_padding=p.
        val pathWithPadding =
            if (padding.isNullOrEmpty()) {
                pathRaw
            } else {
                val sep = if (pathRaw.contains("?")) "&" else "?"
                "$pathRaw${sep}x_padding=${Uri.encode(padding)}"
            }
        // xhttp_mode wins over mode. With neither, REALITY links get stream-one and TLS links get
        // auto.
        val xhttpMode =
            uri.getQueryParameter("xhttp_mode")?.trim()?.takeIf { it.isNotEmpty() }
                ?: uri.getQueryParameter("mode")?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (pbkParam.isNotEmpty()) "stream-one" else "auto"
        val networkLayer =
            JSONObject(
                mapOf(
                    "type" to "xhttp",
                    "mode" to xhttpMode,
                ),
            )
                .put("host", transportHost)
                .put("path", pathWithPadding)
        // A missing pbk already required security=tls above, so this is true exactly for
        // non-REALITY links.
        val allowH2PacketUp =
            pbkParam.isEmpty() && security.equals("tls", ignoreCase = true)
        // The order matters. The extra merge may set mode and downloadSettings, and the dl step
        // afterwards may replace mode with packet-up and add ALPN to those same downloadSettings.
        mergeXhttpDownloadFromUriExtraIfPresent(uri, networkLayer, host, port, tls)
        applyVlessUriDlToXhttpTransportVe748(uri, networkLayer, tls, allowH2PacketUp)
        // When isPlainTlsXhttpDownloadSettingsRedundantMirror returns true for this outbound,
        // transport and download block, both the camelCase and snake_case keys are removed.
        networkLayer.optJSONObject("downloadSettings")?.let { dl ->
            if (isPlainTlsXhttpDownloadSettingsRedundantMirror(outbound, networkLayer, dl)) {
                networkLayer.remove("downloadSettings")
                networkLayer.remove("download_settings")
            }
        }
        outbound.put("transport", networkLayer)
    } else if (transport == "ws" || transport == "grpc") {
        // WebSocket and gRPC get their transport object and no flow: vision is for raw TCP only.
        val v2rayTransport = JSONObject().put("type", transport)
        if (transport == "grpc") {
            // gRPC reads serviceName exactly in that case and writes an empty service name when it
            // is absent.
            v2rayTransport.put("service_name", uri.getQueryParameter("serviceName")?.trim().orEmpty())
        } else {
            // WebSocket gets path "/" when none is given, and a Host header from host or else the
            // SNI.
            v2rayTransport.put("path", uri.getQueryParameter("path")?.trim()?.takeIf { it.isNotEmpty() } ?: "/")
            v2rayTransport.put("headers", JSONObject().put("Host", uri.getQueryParameter("host")?.trim()?.takeIf { it.isNotEmpty() } ?: sni))
        }
        outbound.put("transport", v2rayTransport)
    } else {
        // Other transports default to the `xtls-rprx-vision` flow.
        val flow =
            uri.getQueryParameter("flow")?.trim()?.takeIf { it.isNotEmpty() } ?: "xtls-rprx-vision"
        outbound.put("flow", flow)
        outbound.put("network", transport)
    }

    // The tag "direct" is the detour of the DNS server and the target of the route rules below.
    val directOutbound = JSONObject(mapOf("type" to "direct", "tag" to "direct"))

    // Tagged dns-direct, which is the name the proxy outbound's domain_resolver and the DNS final
    // both refer to.
    val dnsDirectServer =
        JSONObject(
            mapOf(
                "tag" to "dns-direct",
                "address" to "1.1.1.1",
            ),
        ).put("detour", "direct")

    val dnsObj =
        JSONObject()
            .put("servers", JSONArray().put(dnsDirectServer))
            .put("final", "dns-direct")

    val routeRulesArr = JSONArray()
    // All UDP is routed to the direct outbound ahead of any other rule.
    routeRulesArr.put(JSONObject().put("network", "udp").put("outbound", "direct"))
    val dialHostCidr = dialHostToAntiLoopIpCidrOrNull(host)
    if (dialHostCidr != null) {
        routeRulesArr.put(
            JSONObject().put("ip_cidr", JSONArray().put(dialHostCidr)).put("outbound", "direct"),
        )
    }

    // Anything not matched by a rule goes to the outbound tagged proxy.
    val routeObj =
        JSONObject()
            .put("rules", routeRulesArr)
            .put("final", "proxy")
            .put("auto_detect_interface", true)

    val out =
        JSONObject()
            .put("dns", dnsObj)
            .put("outbounds", JSONArray().put(directOutbound).put(outbound))
            .put("route", routeObj)
    return out.toString()
}

/**
 * Для plain TLS VLESS XHTTP ссылки выставляет `dl=h2` (заменяет существующий `dl` или добавляет его).
 * Остальной текст возвращается без изменений.
 */
internal fun ensureVlessXhttpTlsProfileHasDlH2(raw: String): String {
    val line =
        raw
            .lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("vless://", ignoreCase = true) }
            ?: return raw
    val uri = runCatching { Uri.parse(line) }.getOrNull() ?: return raw
    // REALITY links, non-XHTTP links and links whose security is not tls are returned as they are.
    if (!isPlainTlsVlessXhttpUri(uri)) return raw
    val dl = uri.getQueryParameter("dl")?.trim()?.lowercase().orEmpty()
    // A dl already equal to h2, after trimming and in any case, needs no rewrite.
    if (dl == "h2") return raw
    resolveVlessXhttpDlParam(uri)
    // The query is rebuilt name by name. Repeated values of other keys are kept, and a dl key in
    // any letter case is replaced at its position by a single dl=h2.
    val builder = uri.buildUpon().clearQuery()
    var dlReplaced = false
    for (name in uri.queryParameterNames) {
        if (name.equals("dl", ignoreCase = true)) {
            builder.appendQueryParameter("dl", "h2")
            dlReplaced = true
            continue
        }
        for (value in uri.getQueryParameters(name)) {
            builder.appendQueryParameter(name, value)
        }
    }
    // With no existing dl key, dl=h2 is appended at the end of the query.
    if (!dlReplaced) {
        builder.appendQueryParameter("dl", "h2")
    }
    val rebuilt = builder.build().toString()
    // When the vless line was only part of the text, that line is replaced inside the original
    // text; otherwise the rebuilt URI alone is returned.
    return if (line != raw.trim()) raw.replace(line, rebuilt, ignoreCase = false) else rebuilt
}

private fun applyAlpnAndUtls(
    tls: JSONObject,
    uri: Uri,
    transport: String,
    fingerprint: String,
) {
    val alpnCsv = uri.getQueryParameter("alpn")?.trim()
    var streamOneH3Plain = false
    if (!alpnCsv.isNullOrEmpty()) {
        // Entries are trimmed and blanks are dropped. A value made only of commas therefore sets
        // no ALPN and also skips the XHTTP default below.
        val alpnList =
            alpnCsv
                .split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toMutableList()
        if (alpnList.isNotEmpty()) {
            // Records a lone explicit h3 on XHTTP before that entry is widened, because the uTLS
            // decision below needs it.
            streamOneH3Plain =
                transport == "xhttp" &&
                    alpnList.size == 1 &&
                    alpnList[0].equals("h3", ignoreCase = true)
            // A single h2 or h3 is widened. For example, alpn=h3 becomes [http/1.1, h2], while
            // alpn=h2,h3 is kept as given.
            if (alpnList.size == 1) {
                val single = alpnList[0].trim().lowercase()
                if (single == "h2" || single == "h3") {
                    alpnList.clear()
                    alpnList.add("http/1.1")
                    alpnList.add("h2")
                }
            }
            val arr = JSONArray()
            alpnList.forEach { p -> arr.put(p) }
            tls.put("alpn", arr)
        }
    } else if (transport == "xhttp" && !tls.has("reality")) {
        tls.put("alpn", JSONArray().apply { put("h2"); put("http/1.1") })
    }
    // uTLS is skipped for XHTTP without REALITY and for XHTTP with a single explicit h3 ALPN.
    if (!streamOneH3Plain && (transport != "xhttp" || tls.has("reality"))) {
        tls.put(
            "utls",
            JSONObject()
                .put("enabled", true)
                .put("fingerprint", fingerprint),
        )
    }
    // XHTTP without REALITY to an IPv4 literal server name: HTTP/1.1 only.
    if (transport == "xhttp") {
        // This overrides any ALPN chosen above, including an explicit one. The check uses
        // server_name, which is the SNI and may differ from the dial host.
        val reality = tls.optJSONObject("reality")
        val isRealityProfile = reality != null && reality.optBoolean("enabled", false)
        if (!isRealityProfile) {
            val host = tls.optString("server_name", "")
            if (hostLooksLikeIpv4Literal(host)) {
                tls.put("alpn", JSONArray().put("http/1.1"))
            }
        }
    }
}

/** Четыре десятичных октета 0..255, разделённых точками. */
private fun hostLooksLikeIpv4Literal(host: String): Boolean {
    // Each of the four parts must parse with toIntOrNull and fall within 0..255. An empty part, as
    // in 1..2.3, or 256 fails the check.
    val parts = host.trim().split('.')
    if (parts.size != 4) return false
    return parts.all { p ->
        val v = p.toIntOrNull() ?: return@all false
        v in 0..255
    }
}

/** IPv4-литерал или `<ipv4>.sslip.io` → `ip/32` для отдельного direct-правила `ip_cidr` в route. */
fun dialHostToAntiLoopIpCidrOrNull(host: String): String? {
    val h = host.trim()
    if (h.isEmpty()) return null
    if (hostLooksLikeIpv4Literal(h)) return "$h/32"
    if (h.endsWith(".sslip.io", ignoreCase = true)) {
        val embedded = h.dropLast(".sslip.io".length)
        if (hostLooksLikeIpv4Literal(embedded)) return "$embedded/32"
    }
    return null
}

internal fun isPlainTlsVlessXhttpUri(uri: Uri): Boolean {
    // Accepts the older splithttp name as well as xhttp. Security must be exactly tls after
    // trimming and lowercasing, and any non-empty pbk rules the link out.
    val transport = uri.getQueryParameter("type")?.trim()?.lowercase().orEmpty()
    if (transport != "xhttp" && transport != "splithttp") return false
    if (uri.getQueryParameter("pbk")?.trim()?.isNotEmpty() == true) return false
    val security = uri.getQueryParameter("security")?.trim()?.lowercase().orEmpty()
    return security == "tls"
}

/**
 * Консервативная нормализация `download_settings` из pay `extra` → map для [singboxJsonFromVlessShareLink] `xhttp.downloadSettings`.
 */
private fun mergeXhttpDownloadFromUriExtraIfPresent(
    uri: Uri,
    networkLayer: JSONObject,
    host: String,
    port: Int,
    tls: JSONObject,
) {
    val extraEnc = uri.getQueryParameter("extra")?.trim().orEmpty()
    if (extraEnc.isEmpty()) return
    // The query value is already decoded; only a value still encoded is decoded again. Decode or
    // JSON parse failures leave the transport untouched.
    val decoded = if (extraEnc.startsWith("{")) extraEnc else runCatching { URLDecoder.decode(extraEnc, StandardCharsets.UTF_8.name()) }.getOrNull() ?: return
    val extra = runCatching { JSONObject(decoded) }.getOrNull() ?: return
    applyXhttpModeFromPayExtraJson(extra, networkLayer)
    // This also stops when the mode is stream-one from the link itself, for example a REALITY link
    // with no mode. In that case the extra download settings are ignored.
    if (networkLayer.optString("mode", "").equals("stream-one", ignoreCase = true)) {
        return
    }
    // The camelCase key is preferred over snake_case.
    val dlRaw =
        extra.optJSONObject("downloadSettings") ?: extra.optJSONObject("download_settings")
            ?: return
    val outboundPath = networkLayer.optString("path", "").takeIf { it.isNotEmpty() }
    // The transport host may be a string or an array; for an array, only the first element is
    // passed on.
    val outboundHost =
        when (val h = networkLayer.opt("host")) {
            is String -> h.trim().takeIf { it.isNotEmpty() }
            is JSONArray -> if (h.length() > 0) h.optString(0).takeIf { it.isNotEmpty() } else null
            else -> null
        }
    // A null result from the normalizer leaves the transport without downloadSettings from extra.
    val merged =
        normalizeXhttpDownloadSettingsForSingbox(
            dlRaw,
            host,
            port,
            tls,
            outboundPath,
            outboundHost,
        )
            ?: return
    networkLayer.put("downloadSettings", merged)
}

/**
 * Значение параметра `dl` для XHTTP: приоритет — явный query `dl=`, иначе `dl` или ALPN `downloadSettings.tlsSettings` из pay `extra`.
 */
internal fun resolveVlessXhttpDlParam(uri: Uri): String? {
    // An explicit dl query value wins and is returned lowercased.
    uri.getQueryParameter("dl")?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
        return it
    }
    val extraEnc = uri.getQueryParameter("extra")?.trim().orEmpty()
    if (extraEnc.isEmpty()) return null
    val decoded = if (extraEnc.startsWith("{")) extraEnc else runCatching { URLDecoder.decode(extraEnc, StandardCharsets.UTF_8.name()) }.getOrNull() ?: return null
    val extra = runCatching { JSONObject(decoded) }.getOrNull() ?: return null
    // Next comes a top-level dl inside extra, then the download TLS ALPN.
    extra.optString("dl", "").lowercase().takeIf { it.isNotEmpty() }?.let {
        return it
    }
    val dl = extra.optJSONObject("downloadSettings") ?: return null
    // optString returns the JSON text of a non-string value, so an array such as ["h2","http/1.1"]
    // also matches h2 below.
    val alpn = dl.optJSONObject("tlsSettings")?.optString("alpn", "").orEmpty().trim().lowercase()
    if (alpn.startsWith("h2") || alpn.contains("h2")) return "h2"
    return null
}

/**
 * `dl=h2` (для plain TLS также пустой `dl` или `dl=h1`): transport `mode=packet-up`
 * и ALPN h2/http/1.1 в `downloadSettings.tls` (копия outbound TLS, если её нет).
 */
private fun applyVlessUriDlToXhttpTransportVe748(
    uri: Uri,
    networkLayer: JSONObject,
    tls: JSONObject,
    allowH2PacketUpOnEmpty: Boolean,
) {
    val d = resolveVlessXhttpDlParam(uri)?.trim()?.lowercase().orEmpty()
    // For non-REALITY links, a missing dl or dl=h1 is treated as h2. For REALITY links, a missing
    // dl does nothing, and a value other than h2 or h1 also leaves the transport unchanged.
    val effective =
        if (allowH2PacketUpOnEmpty && (d.isEmpty() || d == "h1")) {
            "h2"
        } else {
            d
        }
    if (effective.isEmpty()) return

    when (effective) {
        "h2" -> {
            // This overrides any mode set from the link or from extra, including stream-one.
            networkLayer.put("mode", "packet-up")
            // Reuses the downloadSettings placed by the extra merge, or creates an empty one.
            val downloadSettings =
                networkLayer.optJSONObject("downloadSettings")
                    ?: JSONObject().also { networkLayer.put("downloadSettings", it) }
            // The outbound TLS is copied through a string round trip, so setting the download ALPN
            // does not change the outbound's own TLS. An existing download TLS keeps its fields,
            // but its ALPN is overwritten.
            val downloadTls =
                downloadSettings.optJSONObject("tls")
                    ?: JSONObject(tls.toString()).also { downloadSettings.put("tls", it) }
            downloadTls.put("alpn", JSONArray().put("h2").put("http/1.1"))
        }
        "h1" -> {
            // h1 leaves the transport unchanged.
        }
    }
}

/**
 * Pay `extra`: перенести первый непустой `mode` из `downloadSettings` / `download_settings` / `xhttpSettings` в transport `mode`.
 * `stream-one` обрабатывает вызывающий код через мгновенный `return` после вызова.
 */
private fun applyXhttpModeFromPayExtraJson(
    extra: JSONObject,
    networkLayer: JSONObject,
) {
    val mode =
        extra
            .optJSONObject("downloadSettings")
            ?.optJSONObject("xhttpSettings")
            ?.optString("mode", "")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: extra.optJSONObject("download_settings")
                ?.optJSONObject("xhttpSettings")
                ?.optString("mode", "")
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            ?: extra.optJSONObject("xhttpSettings")?.optString("mode", "")?.trim()
                ?.takeIf { it.isNotEmpty() }
                .orEmpty()
    // With no mode in extra, the transport keeps the mode chosen from the link.
    if (mode.isEmpty()) return
    networkLayer.put("mode", mode)
}

private fun warnUnknownVlessUriQueryKeys(uri: Uri) {
    try {
        for (name in uri.queryParameterNames) {
            val k = name.trim().lowercase()
            KNOWN_VLESS_URI_QUERY_KEYS.contains(k)
        }
    } catch (e: UnsupportedOperationException) {
        // Opaque URIs have no query parameter names.
    }
}
