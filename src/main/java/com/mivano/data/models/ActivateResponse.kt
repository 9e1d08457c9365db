/*
 * Activation reply mapped by Gson. Gson can leave status and userUuid null despite their non-null
 * types.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ActivateResponse(
    val status: String,
    @SerializedName("user_uuid") val userUuid: String,
    @SerializedName("config_url") val configUrl: String? = null,
    val subscription: SubscriptionData? = null,
    val announcement: AppAnnouncement? = null,
    @SerializedName("api_mirrors") val apiMirrors: List<String>? = null
)
