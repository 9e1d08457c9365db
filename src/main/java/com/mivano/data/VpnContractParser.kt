/*
 * Checks a profile response from the server against the client contract and turns it into a
 * normalized ValidatedVpnProfile. validateProfile runs its checks in a fixed order and stops at
 * the first one that fails: auth state, format, version, required fields, then transport. Each
 * failure is returned as a Result holding an IllegalStateException whose message is a
 * VpnParserError's text. Nothing is thrown.
 */
package com.mivano.data

import com.mivano.data.models.ValidatedVpnProfile
import com.mivano.data.models.VpnParserError
import com.mivano.data.models.VpnParserErrorCode
import com.mivano.data.models.VpnProfileResponse

object VpnContractParser {
    /**
     * The comparison happens after trimming and lowercasing, so " SingBox_JSON " is accepted.
     */
    private val allowedFormats = setOf("singbox_json", "base64_subscription", "mivano_deeplink")
    private const val minSupportedProfileVersion = 1

    fun validateProfile(response: VpnProfileResponse): Result<ValidatedVpnProfile> {
        if (!response.ok) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(VpnParserErrorCode.AUTH_FAIL, "ok=false").toString(),
                ),
            )
        }
        // A null revoked value counts as not revoked.
        if (response.revoked == true) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(VpnParserErrorCode.AUTH_FAIL, "revoked=true").toString(),
                ),
            )
        }
        val format = response.format?.trim()?.lowercase().orEmpty()
        if (format !in allowedFormats) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(VpnParserErrorCode.PROFILE_INVALID, "unsupported format=$format").toString(),
                ),
            )
        }
        // A missing version becomes 0, so it is rejected as unsupported.
        val version = response.profileVersion ?: 0
        if (version < minSupportedProfileVersion) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(
                        VpnParserErrorCode.PROFILE_VERSION_UNSUPPORTED,
                        "profile_version=$version",
                    ).toString(),
                ),
            )
        }
        // The trimmed values are what go into the result.
        val subUrl = response.subscriptionUrl?.trim().orEmpty()
        val expires = response.expiresAt?.trim().orEmpty()
        if (subUrl.isBlank() || expires.isBlank()) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(VpnParserErrorCode.PROFILE_INVALID, "subscription_url/expires_at required").toString(),
                ),
            )
        }
        // Lowercasing means "XHTTP" also gets the xhttp field checks. Any other non-blank type
        // passes without checks on its fields.
        val transportType = response.transport?.type?.trim().orEmpty().lowercase()
        if (transportType.isBlank()) {
            return Result.failure(
                IllegalStateException(
                    VpnParserError(VpnParserErrorCode.PROFILE_INVALID, "transport.type required").toString(),
                ),
            )
        }
        if (transportType == "xhttp") {
            val t = response.transport
            // Gathers every missing field instead of stopping at the first. For example, a blank
            // host and port 0 give "xhttp missing=host,port".
            val missing = buildSet {
                if (t?.host.isNullOrBlank()) add("host")
                // A port of zero or less counts as missing.
                if (t?.port == null || t.port <= 0) add("port")
                if (t?.security.isNullOrBlank()) add("security")
                if (t?.sni.isNullOrBlank()) add("sni")
                if (t?.path.isNullOrBlank()) add("path")
                if (t?.mode.isNullOrBlank()) add("mode")
            }
            if (missing.isNotEmpty()) {
                return Result.failure(
                    IllegalStateException(
                        VpnParserError(
                            VpnParserErrorCode.TRANSPORT_UNSUPPORTED,
                            "xhttp missing=${missing.joinToString(",")}",
                        ).toString(),
                    ),
                )
            }
        }
        // The result holds the normalized format, trimmed URL and expiry, and lowercased transport
        // type.
        return Result.success(
            ValidatedVpnProfile(
                format = format,
                profileVersion = version,
                subscriptionUrl = subUrl,
                expiresAt = expires,
                transportType = transportType,
            ),
        )
    }
}
