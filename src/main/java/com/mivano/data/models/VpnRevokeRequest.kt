/*
 * Gson writes this as snake_case JSON holding an admin key, a user UUID and a reason.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class VpnRevokeRequest(
    @SerializedName("admin_api_key") val adminApiKey: String,
    @SerializedName("user_uuid") val userUuid: String,
    @SerializedName("reason") val reason: String
)
