/*
 * Gson-mapped request body that uploads one batch of client log events along with device and
 * app-version metadata.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ClientLogIngestRequest(
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("user_uuid_masked") val userUuidMasked: String? = null,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("app_version_code") val appVersionCode: Int,
    @SerializedName("batch_id") val batchId: String,
    @SerializedName("events") val events: List<ClientLogEventDto>,
)
