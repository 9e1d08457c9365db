/*
 * One client log event serialized with Gson, with explicit JSON names that match the Kotlin
 * property names.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ClientLogEventDto(
    @SerializedName("ts") val ts: Long,
    @SerializedName("level") val level: String,
    @SerializedName("type") val type: String,
    @SerializedName("message") val message: String,
    @SerializedName("location") val location: String? = null,
    @SerializedName("data") val data: Map<String, String> = emptyMap(),
)
