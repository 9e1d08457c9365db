/*
 * Activation request body, written by Gson with snake_case keys and carrying device, app version
 * and requested day count.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class VpnActivateRequest(
    @SerializedName("admin_api_key")
    val adminApiKey: String,
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("app_version")
    val appVersion: String,
    @SerializedName("requested_days")
    val requestedDays: Int
)
