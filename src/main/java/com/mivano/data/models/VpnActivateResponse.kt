/*
 * Gson fills this activation reply from snake_case JSON keys, and only ok is required.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

/**
 * Every field except ok is nullable, so readers must handle a reply that carries nothing but the
 * ok flag.
 */
data class VpnActivateResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("user_uuid") val userUuid: String? = null,
    @SerializedName("master_key") val masterKey: String? = null,
    @SerializedName("subscription_url") val subscriptionUrl: String? = null,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("ttl_seconds") val ttlSeconds: Long? = null,
    @SerializedName("revoked") val revoked: Boolean? = null,
    @SerializedName("profile_formats") val profileFormats: List<String>? = null,
    @SerializedName("transport") val transport: VpnTransport? = null
)
