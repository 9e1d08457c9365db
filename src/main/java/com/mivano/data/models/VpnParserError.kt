/*
 * Pairs a parser failure category with a free-text description of it.
 */
package com.mivano.data.models

data class VpnParserError(
    val code: VpnParserErrorCode,
    val details: String
)
