package com.mivano.data.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Ответ API с конфигурацией.
 *
 * Все поля, кроме [config], опциональны: отсутствующие в ответе поля остаются null.
 *
 * Для большинства полей через `@SerializedName` принимаются оба варианта имени
 * в JSON: snake_case и camelCase.
 */
data class ConfigResponse(
    val config: String,
    @SerializedName("configFormat", alternate = ["config_format"])
    val configFormat: String? = null,
    val error: String? = null,
    val transport: String? = null,
    @SerializedName("requested_transport", alternate = ["requestedTransport"])
    val requestedTransport: String? = null,
    @SerializedName("selected_transport", alternate = ["selectedTransport"])
    val selectedTransport: String? = null,
    @SerializedName("api_mirrors", alternate = ["apiMirrors"])
    val apiMirrors: List<String>? = null,
    @SerializedName("vpnEndpoints", alternate = ["vpn_endpoints"])
    val vpnEndpoints: List<VpnEndpointDto>? = null,
    @SerializedName("selectedOutboundHost", alternate = ["selected_outbound_host"])
    val selectedOutboundHost: String? = null,
    @SerializedName("profileAddressHost", alternate = ["profile_address_host"])
    val profileAddressHost: String? = null,
    @SerializedName("egressDisclaimerCode", alternate = ["egress_disclaimer_code"])
    val egressDisclaimerCode: String? = null,
    @SerializedName("vlessXhttpReality", alternate = ["vless_xhttp_reality"])
    val vlessXhttpReality: String? = null,
    @SerializedName("vlessTcp", alternate = ["vless_tcp"])
    val vlessTcp: String? = null,
    @SerializedName("vless_tcp_dial_host", alternate = ["vlessTcpDialHost"])
    val vlessTcpDialHost: String? = null,
    @SerializedName("reality_tls_sni", alternate = ["realityTlsSni"])
    val realityTlsSni: String? = null,
    @SerializedName("config_epoch", alternate = ["configEpoch"])
    val configEpoch: String? = null,
    @SerializedName("xhttp_web_tuning_rev", alternate = ["xhttpWebTuningRev"])
    val xhttpWebTuningRev: Int? = null,
    @SerializedName("telegram_outbound", alternate = ["telegramOutbound"])
    val telegramOutbound: String? = null,
    @SerializedName("telegram_media_outbound", alternate = ["telegramMediaOutbound"])
    val telegramMediaOutbound: String? = null,
    @SerializedName("telegram_upload_outbound", alternate = ["telegramUploadOutbound"])
    val telegramUploadOutbound: String? = null,
    @SerializedName("telegram_dc_outbound", alternate = ["telegramDcOutbound"])
    val telegramDcOutbound: String? = null,
    @SerializedName("telegram_route_hint", alternate = ["telegramRouteHint"])
    val telegramRouteHint: String? = null,
    @SerializedName("route_media_cidr", alternate = ["routeMediaCidr"])
    val routeMediaCidr: List<String>? = null,
    @SerializedName("telegram_route_domains", alternate = ["telegramRouteDomains"])
    val telegramRouteDomains: List<String>? = null,
    @SerializedName("no_telegram_media_direct", alternate = ["noTelegramMediaDirect"])
    val noTelegramMediaDirect: Boolean? = null,
    @SerializedName("telegram_upload_max_parallel", alternate = ["telegramUploadMaxParallel"])
    val telegramUploadMaxParallel: Int? = null,
    @SerializedName("client_xhttp_extra", alternate = ["clientXhttpExtra"])
    val clientXhttpExtra: JsonObject? = null,
    @SerializedName("telegram_xhttp_inbound_policy", alternate = ["telegramXhttpInboundPolicy"])
    val telegramXhttpInboundPolicy: String? = null,
    @SerializedName("reality_nginx_sni_route", alternate = ["realityNginxSniRoute"])
    val realityNginxSniRoute: String? = null,
    @SerializedName("reality_public_port", alternate = ["realityPublicPort"])
    val realityPublicPort: Int? = null,
    @SerializedName("reality_primary_port", alternate = ["realityPrimaryPort"])
    val realityPrimaryPort: Int? = null,
    @SerializedName("reality_stream_dial_host", alternate = ["realityStreamDialHost"])
    val realityStreamDialHost: String? = null,
    @SerializedName("reality_fallback_dial", alternate = ["realityFallbackDial"])
    val realityFallbackDial: String? = null,
    @SerializedName("reality_outbound", alternate = ["realityOutbound"])
    val realityOutbound: JsonObject? = null,
)
