/*
 * Gson fills this profile reply from snake_case keys, and it keeps the profile body as an untyped
 * JsonObject next to its format and version.
 */
package com.mivano.data.models

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Apart from ok, any field is left null when its key is missing from the JSON.
 */
data class VpnProfileResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("profile_version") val profileVersion: Int? = null,
    @SerializedName("format") val format: String? = null,
    @SerializedName("profile") val profile: JsonObject? = null,
    @SerializedName("subscription_url") val subscriptionUrl: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("revoked") val revoked: Boolean? = null,
    @SerializedName("transport") val transport: VpnTransport? = null
)
