/*
 * Holds the VPN status payload as Gson reads it, covering activation, expiry, transport,
 * announcements and VLESS endpoint host details. Every field is nullable with a null default, so
 * callers must handle any missing key. Many fields list an alternate name, which lets Gson accept
 * either the snake_case or the camelCase key for the same value.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

/**
 * For vlessTcp the camelCase name is primary and vless_tcp is the fallback, the reverse of most
 * fields here, while announcement has no annotation and so uses its property name as the JSON key.
 */
data class VpnStatusResponse(
    @SerializedName("ok") val ok: Boolean? = null,
    @SerializedName("user_uuid") val userUuid: String? = null,
    @SerializedName("is_active", alternate = ["active"]) val isActive: Boolean? = null,
    @SerializedName("revoked") val revoked: Boolean? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("code") val code: String? = null,
    @SerializedName("transport") val transport: String? = null,
    val announcement: AppAnnouncement? = null,
    @SerializedName("vless_rotation_available") val vlessRotationAvailable: Boolean? = null,
    @SerializedName("vless_preferred_host") val vlessPreferredHost: String? = null,
    @SerializedName("vless_current_host") val vlessCurrentHost: String? = null,
    @SerializedName("vpn_endpoints", alternate = ["vpnEndpoints"]) val vpnEndpoints: List<VpnEndpointDto>? = null,
    @SerializedName("selected_outbound_host", alternate = ["selectedOutboundHost"]) val selectedOutboundHost: String? = null,
    @SerializedName("profile_address_host", alternate = ["profileAddressHost"]) val profileAddressHost: String? = null,
    @SerializedName("egress_disclaimer_code", alternate = ["egressDisclaimerCode"]) val egressDisclaimerCode: String? = null,
    @SerializedName("preference_transport", alternate = ["preferenceTransport"]) val preferenceTransport: String? = null,
    @SerializedName("profile_transport", alternate = ["profileTransport"]) val profileTransport: String? = null,
    @SerializedName("vlessTcp", alternate = ["vless_tcp"]) val vlessTcp: String? = null,
    @SerializedName("ve470_tcp_reality_available", alternate = ["ve470TcpRealityAvailable"]) val ve470TcpRealityAvailable: Boolean? = null,
)
