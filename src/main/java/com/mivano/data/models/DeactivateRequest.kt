/*
 * Deactivation request in which only deviceId is required; master key and user UUID are optional.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class DeactivateRequest(
    @SerializedName("master_key") val masterKey: String? = null,
    @SerializedName("user_uuid") val userUuid: String? = null,
    @SerializedName("device_id") val deviceId: String,
)
