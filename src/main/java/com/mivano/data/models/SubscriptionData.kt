/*
 * Plan, raw expiry string and renewal flag, read from snake_case JSON keys.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class SubscriptionData(
    val plan: String,
    @SerializedName("expires_at") val expiresAt: String,
    @SerializedName("auto_renew") val autoRenew: Boolean
)
