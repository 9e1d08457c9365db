package com.mivano.data.models

import com.google.gson.annotations.SerializedName

/**
 * Transport block of the v1 VPN profile and activation answers. Only the type is always present;
 * xhttp also carries host, port, security, sni, path and mode.
 */
data class VpnTransport(
    @SerializedName("type") val type: String? = null,
    @SerializedName("host") val host: String? = null,
    @SerializedName("port") val port: Int? = null,
    @SerializedName("security") val security: String? = null,
    @SerializedName("sni") val sni: String? = null,
    @SerializedName("path") val path: String? = null,
    @SerializedName("mode") val mode: String? = null,
)
