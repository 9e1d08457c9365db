/*
 * Checks VpnConfigValidator's checks on share links and sing-box JSON. By default it requires
 * XHTTP with Reality, it accepts plain TLS in two narrower cases, and it names the missing field
 * in generated engine JSON.
 */
package com.mivano.utils

import android.app.Application
import com.mivano.vpn.singboxJsonFromVlessShareLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VpnConfigValidatorTest {

    /**
     * The link sets every field the strict check asks for: type, security, pbk, sid, sni and path.
     */
    private val reality =
        "vless://uuid-1@node.example:443?type=xhttp&security=reality&pbk=PUB&sid=ab&sni=cdn.example&path=/x"

    @Test
    fun strictDefaultDemandsXhttpReality() {
        assertNull(VpnConfigValidator.reasonIfInvalid(reality))
        assertEquals(
            "Требуется VLESS+XHTTP+Reality: в ссылке должен быть type=xhttp.",
            VpnConfigValidator.reasonIfInvalid("vless://uuid-1@node.example:443?security=tls&sni=cdn.example")
        )
        assertEquals(
            "Для Reality не задан публичный ключ (pbk).",
            VpnConfigValidator.reasonIfInvalid(reality.replace("pbk=PUB&", ""))
        )
        // The length is judged after the surrounding spaces are trimmed.
        assertEquals("Конфиг слишком короткий или пустой.", VpnConfigValidator.reasonIfInvalid("  vless://a@b  "))
        assertEquals(
            "Поддерживается только ссылка vless:// или готовый JSON sing-box.",
            VpnConfigValidator.reasonIfInvalid("trojan://uuid-1@node.example:443?security=tls")
        )
    }

    @Test
    fun primaryTlsFieldAndMainTlsLaneAcceptPlainTls() {
        val tls = "vless://uuid-1@node.example:443?security=tls&sni=cdn.example"
        assertNull(VpnConfigValidator.reasonIfInvalidApiPrimaryTlsField(tls))
        // The padded lower-case lane name passes plain TLS, while the upper-case one falls back to
        // the strict check below.
        assertNull(VpnConfigValidator.reasonIfInvalidEmittedAfterIngest(tls, " main_tls_payload "))
        assertEquals(
            "Требуется VLESS+XHTTP+Reality: в ссылке должен быть type=xhttp.",
            VpnConfigValidator.reasonIfInvalidEmittedAfterIngest(tls, "MAIN_TLS_PAYLOAD")
        )
    }

    @Test
    fun engineJsonBuiltFromRealityLinkPassesAndBrokenJsonIsNamed() {
        // Engine JSON built by the converter from a valid Reality link passes the same check as
        // the link itself.
        val json = singboxJsonFromVlessShareLink(reality)!!
        assertNull(VpnConfigValidator.reasonIfInvalid(json))
        // Emptying only short_id gives an error that names that field.
        assertEquals(
            "В tls.reality не задан short_id.",
            VpnConfigValidator.reasonIfInvalid(json.replace("\"short_id\":\"ab\"", "\"short_id\":\"\""))
        )
    }
}
