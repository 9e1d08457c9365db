/*
 * Health-check reply; every field is nullable, so any may be absent.
 */
package com.mivano.data.models

data class ApiHealthResponse(
    val status: String? = null,
    val db: Boolean? = null,
    val code: String? = null,
    val message: String? = null
)
