/*
 * Immutable holder of a profile's format, version, subscription URL, expiry and transport.
 */
package com.mivano.data.models

data class ValidatedVpnProfile(
    val format: String,
    val profileVersion: Int,
    val subscriptionUrl: String,
    val expiresAt: String,
    val transportType: String
)
