/*
 * Checks `VpnContractParser.validateProfile` on profiles parsed with the app's Gson. It covers
 * normalisation of a valid profile and which error comes back when one field is broken.
 */
package com.mivano.data

import com.mivano.data.models.VpnProfileResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class VpnContractParserTest {

    private fun parse(json: String) =
        VpnContractParser.validateProfile(ApiGson.gson.fromJson(json, VpnProfileResponse::class.java))

    /**
     * The `!!` fails the test if the profile was accepted.
     */
    private fun failure(json: String) = parse(json).exceptionOrNull()!!.message

    /**
     * The format and subscription URL are padded and the format and transport type are in mixed
     * case, so the checks below show trimming and lower-casing.
     */
    private val valid =
        """{"ok":true,"format":" SingBox_JSON ","profile_version":2,"subscription_url":" https://s.example/u ",
           "expires_at":"2027-01-01T00:00:00Z","transport":{"type":"XHTTP","host":"h","port":443,
           "security":"reality","sni":"s","path":"/p","mode":"auto"}}"""

    @Test
    fun validXhttpProfileIsNormalised() {
        val profile = parse(valid).getOrThrow()
        assertEquals("singbox_json", profile.format)
        assertEquals(2, profile.profileVersion)
        assertEquals("https://s.example/u", profile.subscriptionUrl)
        assertEquals("xhttp", profile.transportType)
    }

    @Test
    fun firstFailingCheckDecidesTheError() {
        // Adding revoked to an otherwise valid profile is enough for AUTH_FAIL.
        assertEquals("VpnParserError(code=AUTH_FAIL, details=revoked=true)", failure(valid.replace("\"ok\":true", "\"ok\":true,\"revoked\":true")))
        assertEquals(
            "VpnParserError(code=PROFILE_INVALID, details=unsupported format=zip)",
            failure(valid.replace(" SingBox_JSON ", "zip"))
        )
        // A missing profile_version is reported as 0.
        assertEquals(
            "VpnParserError(code=PROFILE_VERSION_UNSUPPORTED, details=profile_version=0)",
            failure(valid.replace("\"profile_version\":2,", ""))
        )
        // Port 0 and a missing sni are both named, comma-separated, in one TRANSPORT_UNSUPPORTED
        // error.
        assertEquals(
            "VpnParserError(code=TRANSPORT_UNSUPPORTED, details=xhttp missing=port,sni)",
            failure(valid.replace("\"port\":443", "\"port\":0").replace("\"sni\":\"s\",", ""))
        )
    }
}
