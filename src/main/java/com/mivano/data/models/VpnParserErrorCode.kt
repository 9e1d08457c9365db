/*
 * Names the failure categories that a VpnParserError carries in its code.
 */
package com.mivano.data.models

enum class VpnParserErrorCode {
    AUTH_FAIL,
    PROFILE_INVALID,
    TRANSPORT_UNSUPPORTED,
    PROFILE_VERSION_UNSUPPORTED
}
