/*
 * Gson-mapped broadcast payload with an optional announcement, a list of API mirrors, and settings
 * for a web payment flow, with every field nullable.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class AppBroadcastResponse(
    val announcement: AppAnnouncement? = null,
    @SerializedName("api_mirrors") val apiMirrors: List<String>? = null,
    @SerializedName("payment_web_requires_direct") val paymentWebRequiresDirect: Boolean? = null,
    @SerializedName("payment_web_vpn_bypass_domains") val paymentWebVpnBypassDomains: List<String>? = null,
    @SerializedName("payment_web_base_url") val paymentWebBaseUrl: String? = null,
    @SerializedName("payment_web_tariff_url") val paymentWebTariffUrl: String? = null,
    @SerializedName("payment_web_browser_fallback_urls") val paymentWebBrowserFallbackUrls: List<String>? = null,
)
