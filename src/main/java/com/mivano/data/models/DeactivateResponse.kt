/*
 * Deactivation reply with no SerializedName, so the JSON keys match the property names.
 */
package com.mivano.data.models

data class DeactivateResponse(
    val status: String? = null,
    val message: String? = null,
)
