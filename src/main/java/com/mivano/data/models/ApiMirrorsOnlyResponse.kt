/*
 * Gson-mapped response that carries only a status and the JSON api_mirrors list, both optional.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class ApiMirrorsOnlyResponse(
    val status: String? = null,
    @SerializedName("api_mirrors") val apiMirrors: List<String>? = null,
)
