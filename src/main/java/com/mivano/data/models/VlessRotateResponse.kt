/*
 * Reply to a rotation request, read by Gson into a config string plus optional host, mirror,
 * endpoint and transport details.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class VlessRotateResponse(
    val config: String,
    @SerializedName(value = "configFormat", alternate = ["config_format"])
    val configFormat: String? = null,
    val error: String? = null,
    @SerializedName("preferred_host")
    val preferredHost: String? = null,
    @SerializedName("previous_host")
    val previousHost: String? = null,
    @SerializedName(value = "api_mirrors", alternate = ["apiMirrors"])
    val apiMirrors: List<String>? = null,
    @SerializedName(value = "vpnEndpoints", alternate = ["vpn_endpoints"])
    val vpnEndpoints: List<VpnEndpointDto>? = null,
    @SerializedName(value = "selectedOutboundHost", alternate = ["selected_outbound_host"])
    val selectedOutboundHost: String? = null,
    @SerializedName(value = "profileAddressHost", alternate = ["profile_address_host"])
    val profileAddressHost: String? = null,
    @SerializedName(value = "egressDisclaimerCode", alternate = ["egress_disclaimer_code"])
    val egressDisclaimerCode: String? = null,
    val transport: String? = null,
    @SerializedName(value = "requested_transport", alternate = ["requestedTransport"])
    val requestedTransport: String? = null,
    @SerializedName(value = "selected_transport", alternate = ["selectedTransport"])
    val selectedTransport: String? = null,
    @SerializedName(value = "vlessTcp", alternate = ["vless_tcp"])
    val vlessTcp: String? = null
)
