/*
 * Gson-mapped result of a VPN revoke request; only ok is non-nullable, and the other fields may be
 * absent.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class VpnRevokeResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("user_uuid") val userUuid: String? = null,
    @SerializedName("revoked") val revoked: Boolean? = null,
    @SerializedName("revoked_at") val revokedAt: String? = null
)
