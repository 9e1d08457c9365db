/*
 * Builds one shared Gson that reads the server's config response and dates while tolerating loose
 * input. ConfigResponseDeserializer reads each optional field by trying a list of key spellings in
 * a fixed order. Strings are trimmed, and blank values, wrong JSON types or out-of-range numbers
 * become null instead of raising errors. FlexibleDateDeserializer tries the ISO forms first and
 * falls back to three SimpleDateFormat patterns, which it uses under a lock on ApiGson. The gson
 * field registers both adapters and also writes Date as an ISO instant, so written dates take the
 * first read path.
 */
package com.mivano.data

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.mivano.data.models.ConfigResponse
import com.mivano.data.models.VpnEndpointDto
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The three formatters are shared mutable state across every deserializer call, so any use of them
 * must hold the ApiGson lock.
 */
object ApiGson {
    /**
     * A value like yyyy-MM-dd parses to midnight UTC of that day, whatever the device zone is.
     */
    private val dateOnly =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

    /** Legacy date shapes without a zone offset, read in the device time zone. */
    private val prefsLegacyDate24 =
        SimpleDateFormat("MMM d, yyyy HH:mm:ss", Locale.US).apply {
            // TimeZone.getDefault is read once, when the object initializes, so a later change to
            // the device zone does not reach this formatter.
            timeZone = TimeZone.getDefault()
        }
    /**
     * The "a" marker is read with Locale.US, so it matches the English AM and PM texts.
     */
    private val prefsLegacyDate12 =
        SimpleDateFormat("MMM d, yyyy h:mm:ss a", Locale.US).apply {
            timeZone = TimeZone.getDefault()
        }

    /**
     * Never throws on a bad shape: every field except config falls back to null, and only config
     * itself is required to be present.
     */
    class ConfigResponseDeserializer : JsonDeserializer<ConfigResponse> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext,
        ): ConfigResponse {
            // A non-object root, a missing config key or a JSON null config all give a response
            // built from an empty config alone.
            if (!json.isJsonObject) return ConfigResponse("")
            val obj = json.asJsonObject
            val el = obj.get("config") ?: return ConfigResponse("")
            if (el.isJsonNull) return ConfigResponse("")
            // A JSON string is kept untrimmed, other primitives keep their JSON text, and objects
            // or arrays are re-serialized, so {"config":{"a":1}} gives the text {"a":1}.
            val raw =
                when {
                    el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString
                    el.isJsonPrimitive -> el.asJsonPrimitive.toString()
                    else -> el.toString()
                }
            // The snake_case key wins when it is present and non-null. If it holds a non-array,
            // the result is null and apiMirrors is not consulted. Entries are trimmed but not
            // filtered for emptiness.
            val mirrors =
                run {
                    val m =
                        when {
                            obj.has("api_mirrors") && !obj.get("api_mirrors").isJsonNull -> obj.get("api_mirrors")
                            obj.has("apiMirrors") && !obj.get("apiMirrors").isJsonNull -> obj.get("apiMirrors")
                            else -> return@run null
                        }
                    if (!m.isJsonArray) return@run null
                    buildList {
                        for (item in m.asJsonArray) {
                            if (item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                                add(item.asString.trim())
                            }
                        }
                    }.takeIf { it.isNotEmpty() }
                }
            // Only JSON strings count here, so a number such as "transport": 5 reads as null.
            fun optTrimString(key: String): String? {
                val v = obj.get(key) ?: return null
                if (!v.isJsonPrimitive || !v.asJsonPrimitive.isString) return null
                return v.asString.trim().takeIf { it.isNotEmpty() }
            }
            // A key whose value is missing, non-string or blank falls through to the next key. For
            // example, {"vlessTcp":"","vless_tcp":" x "} yields "x".
            fun optTrim(vararg keys: String): String? = keys.firstNotNullOfOrNull { optTrimString(it) }
            // Key order differs per field, camelCase first for some and snake_case first for
            // others. When both spellings hold usable values, the first one listed wins.
            return ConfigResponse(
                config = raw,
                vlessXhttpReality = optTrim("vlessXhttpReality", "vless_xhttp_reality"),
                vlessTcp = optTrim("vlessTcp", "vless_tcp"),
                error = optTrim("error"),
                configFormat = optTrim("configFormat", "config_format"),
                transport = optTrim("transport"),
                requestedTransport = optTrim("requested_transport", "requestedTransport"),
                selectedTransport = optTrim("selected_transport", "selectedTransport"),
                apiMirrors = mirrors,
                vpnEndpoints = parseVpnEndpoints(obj),
                selectedOutboundHost = optTrim("selectedOutboundHost", "selected_outbound_host"),
                profileAddressHost = optTrim("profileAddressHost", "profile_address_host"),
                egressDisclaimerCode =
                    optTrim("egressDisclaimerCode", "egress_disclaimer_code"),
                vlessTcpDialHost = optTrim("vless_tcp_dial_host", "vlessTcpDialHost"),
                realityTlsSni = optTrim("reality_tls_sni", "realityTlsSni"),
                configEpoch = optTrim("config_epoch", "configEpoch"),
                xhttpWebTuningRev =
                    parsePayApiPortField(obj, "xhttp_web_tuning_rev", "xhttpWebTuningRev"),
                telegramOutbound = optTrim("telegram_outbound", "telegramOutbound"),
                telegramMediaOutbound = optTrim("telegram_media_outbound", "telegramMediaOutbound"),
                telegramUploadOutbound =
                    optTrim("telegram_upload_outbound", "telegramUploadOutbound"),
                telegramDcOutbound = optTrim("telegram_dc_outbound", "telegramDcOutbound"),
                telegramRouteHint = optTrim("telegram_route_hint", "telegramRouteHint"),
                routeMediaCidr = optStringList(obj, "route_media_cidr", "routeMediaCidr"),
                telegramRouteDomains =
                    optStringList(obj, "telegram_route_domains", "telegramRouteDomains"),
                noTelegramMediaDirect =
                    optBoolean(obj, "no_telegram_media_direct", "noTelegramMediaDirect"),
                telegramUploadMaxParallel =
                    parsePayApiPortField(
                        obj,
                        "telegram_upload_max_parallel",
                        "telegramUploadMaxParallel",
                    ),
                clientXhttpExtra =
                    run {
                        // A non-object under the snake_case key falls back to the camelCase key
                        // instead of ending the lookup.
                        obj.get("client_xhttp_extra")?.takeIf { it.isJsonObject }?.asJsonObject
                            ?: obj.get("clientXhttpExtra")?.takeIf { it.isJsonObject }?.asJsonObject
                    },
                telegramXhttpInboundPolicy =
                    optTrim(
                        "telegram_xhttp_inbound_policy",
                        "telegramXhttpInboundPolicy",
                    ),
                realityNginxSniRoute =
                    optTrim(
                        "reality_nginx_sni_route",
                        "realityNginxSniRoute",
                    ),
                realityPublicPort =
                    parsePayApiPortField(obj, "reality_public_port", "realityPublicPort"),
                realityPrimaryPort =
                    parsePayApiPortField(obj, "reality_primary_port", "realityPrimaryPort"),
                realityStreamDialHost =
                    optTrim(
                        "reality_stream_dial_host",
                        "realityStreamDialHost",
                    ),
                realityFallbackDial =
                    optTrim(
                        "reality_fallback_dial",
                        "realityFallbackDial",
                    ),
                realityOutbound =
                    run {
                        // Same rule as clientXhttpExtra: only a JSON object is accepted, and the
                        // snake_case spelling is preferred.
                        val fromSnake =
                            obj.get("reality_outbound")?.takeIf { it.isJsonObject }?.asJsonObject
                        fromSnake
                            ?: obj.get("realityOutbound")?.takeIf { it.isJsonObject }?.asJsonObject
                    },
            )
        }

        /**
         * Only JSON true or false is accepted. A string such as "true" is skipped and the next key
         * is tried.
         */
        private fun optBoolean(
            obj: JsonObject,
            vararg keys: String,
        ): Boolean? = keys.firstNotNullOfOrNull { key ->
            val v = obj.get(key) ?: return@firstNotNullOfOrNull null
            if (v.isJsonNull) return@firstNotNullOfOrNull null
            if (!v.isJsonPrimitive || !v.asJsonPrimitive.isBoolean) return@firstNotNullOfOrNull null
            v.asBoolean
        }

        /**
         * Unlike the mirrors lookup, a non-array under an earlier key falls through to the next
         * key.
         */
        private fun optStringList(
            obj: JsonObject,
            vararg keys: String,
        ): List<String>? {
            val el =
                keys.firstNotNullOfOrNull { key ->
                    val t = obj.get(key)
                    t?.takeUnless { it.isJsonNull }?.takeIf { it.isJsonArray }
                } ?: return null
            // Non-string items are skipped and blank items are dropped, so an array that is empty
            // after this filtering gives null.
            return buildList {
                for (item in el.asJsonArray) {
                    if (item.isJsonPrimitive && item.asJsonPrimitive.isString) {
                        val v = item.asString.trim()
                        if (v.isNotEmpty()) add(v)
                    }
                }
            }.takeIf { it.isNotEmpty() }
        }

        /** First value under the given keys, as a number or numeric string, within 1..65535. */
        private fun parsePayApiPortField(
            obj: JsonObject,
            vararg keys: String,
        ): Int? =
            keys.firstNotNullOfOrNull { key ->
                val el = obj.get(key)?.takeIf { !it.isJsonNull } ?: return@firstNotNullOfOrNull null
                // The same 1..65535 range also applies to the non-port fields that use this
                // helper, such as the tuning revision and the upload parallelism.
                val n =
                    when {
                        // Gson's asInt drops any fraction, so a JSON 8443.9 reads as 8443, while
                        // the string "8443.9" fails toIntOrNull and gives null.
                        el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asInt
                        el.isJsonPrimitive && el.asJsonPrimitive.isString ->
                            el.asString.trim().toIntOrNull()
                        else -> null
                    }
                // A value out of range, such as 0 or 70000, becomes null, and the next key is
                // tried.
                n?.takeIf { it in 1..65535 }
            }

        /**
         * Here the camelCase key is checked first. A non-array value ends the lookup with null and
         * does not fall back to vpn_endpoints.
         */
        private fun parseVpnEndpoints(obj: JsonObject): List<VpnEndpointDto>? {
            val el =
                when {
                    obj.has("vpnEndpoints") && !obj.get("vpnEndpoints").isJsonNull ->
                        obj.get("vpnEndpoints")

                    obj.has("vpn_endpoints") && !obj.get("vpn_endpoints").isJsonNull ->
                        obj.get("vpn_endpoints")

                    else -> return null
                }
            if (!el.isJsonArray) return null
            val out = ArrayList<VpnEndpointDto>()
            for (item in el.asJsonArray) {
                if (!item.isJsonObject) continue
                val o = item.asJsonObject
                // A nodeId holding JSON null is still a non-null element, so node_id is not tried
                // and the item is skipped by the string check below.
                val idEl = o.get("nodeId") ?: o.get("node_id") ?: continue
                val hostEl = o.get("host") ?: continue
                if (!idEl.isJsonPrimitive || !idEl.asJsonPrimitive.isString) continue
                if (!hostEl.isJsonPrimitive || !hostEl.asJsonPrimitive.isString) continue
                val id = idEl.asString.trim()
                val host = hostEl.asString.trim()
                // An entry is kept only if both its id and host are non-blank strings. Bad entries
                // are dropped silently, not reported.
                if (id.isNotEmpty() && host.isNotEmpty()) {
                    out.add(VpnEndpointDto(nodeId = id, host = host))
                }
            }
            // Null here covers both a missing key and an array that held no valid entry.
            return out.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Applied to Date and its subclasses through the hierarchy registration, so any unparseable
     * value aborts the whole Gson read with JsonParseException.
     */
    class FlexibleDateDeserializer : JsonDeserializer<Date> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext,
        ): Date? {
            if (!json.isJsonPrimitive) throw JsonParseException("expiresAt must be primitive")
            val p = json.asJsonPrimitive
            // A number is taken as epoch milliseconds, so 1000 is one second after the epoch.
            // asLong drops any fraction.
            if (p.isNumber) return Date(p.asLong)
            if (!p.isString) throw JsonParseException("unsupported date")
            // Trimming lets padded strings parse, for example " 2020-01-01T00:00:00Z ".
            val s = p.asString.trim()
            return try {
                // Instant.parse handles the Z-suffixed UTC form written by the serializer below.
                Date(Instant.parse(s).toEpochMilli())
            } catch (e: Exception) {
                // An ISO time with an offset, or with no zone (read as UTC), before the date-only
                // shape, which would take just its leading date.
                runCatching { Date.from(OffsetDateTime.parse(s).toInstant()) }.getOrNull()
                    ?: runCatching { Date.from(LocalDateTime.parse(s).toInstant(ZoneOffset.UTC)) }.getOrNull()
                    // The shared formatters are not thread-safe.
                    ?: synchronized(ApiGson) {
                        // These parsers stop at the first unparsed character, so a 12-hour text
                        // can be taken by the 24-hour pattern if it parses there first.
                        runCatching { dateOnly.parse(s) }.getOrNull()
                            ?: runCatching { prefsLegacyDate24.parse(s) }.getOrNull()
                            ?: runCatching { prefsLegacyDate12.parse(s) }.getOrNull()
                    }
                    ?: throw JsonParseException("cannot parse date: $s")
            }
        }
    }

    /**
     * registerTypeAdapter matches ConfigResponse exactly, while the Date registrations also cover
     * Date subclasses. The reader and writer come from two separate registrations.
     */
    val gson: Gson =
        GsonBuilder()
            .registerTypeHierarchyAdapter(Date::class.java, FlexibleDateDeserializer())
            // Dates are written as ISO-8601 instants, the first shape read back above; the default
            // text form depends on the runtime's locale data and may not parse again.
            .registerTypeHierarchyAdapter(Date::class.java, JsonSerializer<Date> { d, _, _ -> JsonPrimitive(d.toInstant().toString()) })
            .registerTypeAdapter(ConfigResponse::class.java, ConfigResponseDeserializer())
            .create()
}
