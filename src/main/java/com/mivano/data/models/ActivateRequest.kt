/*
 * Activation request body, serialized with Gson using snake_case keys. Only deviceId must be set;
 * every other field may be null.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ActivateRequest(
    @SerializedName("master_key") val masterKey: String? = null,
    @SerializedName("user_uuid") val userUuid: String? = null,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("device_name") val deviceName: String? = null,
    @SerializedName("device_model") val deviceModel: String? = null,
    @SerializedName("firmware") val firmware: String? = null,
    @SerializedName("screen_resolution") val screenResolution: String? = null
)
