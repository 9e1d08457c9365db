/*
 * Body of a rotation request, written by Gson with snake_case keys; only deviceId is required, and
 * the other fields default to null.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class VlessRotateRequest(
    @SerializedName("user_uuid")
    val userUuid: String? = null,
    @SerializedName("master_key")
    val masterKey: String? = null,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("transport")
    val transport: String? = null,
    @SerializedName(value = "outbound_host_hint", alternate = ["outboundHostHint"])
    val outboundHostHint: String? = null
)
