/*
 * Server reply to a log batch upload; every field is nullable, so missing keys stay null.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ClientLogIngestResponse(
    @SerializedName("status") val status: String? = null,
    @SerializedName("accepted") val accepted: Int? = null,
    @SerializedName("message") val message: String? = null,
)
