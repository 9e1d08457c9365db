/*
 * Checks how `singboxJsonFromVlessShareLink` turns VLESS share links into sing-box JSON. Each test
 * finds the single outbound tagged proxy and checks its server, TLS, transport and flow fields. It
 * also checks the route's anti-loop rule and which links give no JSON at all.
 */
package com.mivano.vpn

import android.app.Application
import android.net.Uri
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VlessShareToSingboxJsonTest {

    private fun proxyOutbound(json: String): JSONObject {
        val outs = JSONObject(json).getJSONArray("outbounds")
        // `single` throws unless exactly one outbound is tagged proxy.
        return (0 until outs.length()).map { outs.getJSONObject(it) }.single { it.getString("tag") == "proxy" }
    }

    @Test
    fun realityXhttpLinkBuildsProxyOutboundAndAntiLoopRoute() {
        // A leading byte-order mark, spaces and the #n fragment are all accepted before parsing.
        val json = singboxJsonFromVlessShareLink(
            "\uFEFF  vless://uuid-1@203.0.113.7:8443?type=xhttp&security=reality&pbk=PUB&sid=ab&sni=cdn.example&path=/x#n"
        )!!
        val proxy = proxyOutbound(json)
        assertEquals("vless", proxy.getString("type"))
        assertEquals("203.0.113.7", proxy.getString("server"))
        assertEquals(8443, proxy.getInt("server_port"))
        assertEquals("uuid-1", proxy.getString("uuid"))
        // The server is an IP address, so no DNS resolver is attached.
        assertFalse(proxy.has("domain_resolver"))
        val tls = proxy.getJSONObject("tls")
        assertEquals("cdn.example", tls.getString("server_name"))
        assertEquals("PUB", tls.getJSONObject("reality").getString("public_key"))
        assertEquals("ab", tls.getJSONObject("reality").getString("short_id"))
        val transport = proxy.getJSONObject("transport")
        assertEquals("xhttp", transport.getString("type"))
        // The link sets no mode, so the transport gets stream-one.
        assertEquals("stream-one", transport.getString("mode"))
        // Without a host parameter, the transport host is taken from sni.
        assertEquals("cdn.example", transport.getString("host"))
        val route = JSONObject(json).getJSONObject("route")
        assertEquals("proxy", route.getString("final"))
        // The second route rule sends the server's own address, as a /32, out directly, so the
        // tunnel's traffic to its server is not routed back into the tunnel.
        val antiLoop = route.getJSONArray("rules").getJSONObject(1)
        assertEquals("203.0.113.7/32", antiLoop.getJSONArray("ip_cidr").getString(0))
        assertEquals("direct", antiLoop.getString("outbound"))
    }

    @Test
    fun tlsTcpLinkDefaultsPortFlowAndResolver() {
        // A link without a port gets 443.
        val proxy = proxyOutbound(singboxJsonFromVlessShareLink("vless://u@node.example?security=tls")!!)
        assertEquals(443, proxy.getInt("server_port"))
        // TLS over TCP gets the vision flow and network tcp, and the hostname server is resolved
        // through dns-direct.
        assertEquals("xtls-rprx-vision", proxy.getString("flow"))
        assertEquals("tcp", proxy.getString("network"))
        assertEquals("dns-direct", proxy.getString("domain_resolver"))
        // Without sni, the TLS server name falls back to the link's host.
        assertEquals("node.example", proxy.getJSONObject("tls").getString("server_name"))
    }

    @Test
    fun websocketGrpcAndSplithttpLinksGetTheirTransportObject() {
        val ws = proxyOutbound(singboxJsonFromVlessShareLink("vless://u@node.example?security=tls&type=ws&path=/ws&host=cdn.example")!!)
        assertEquals("ws", ws.getJSONObject("transport").getString("type"))
        assertEquals("/ws", ws.getJSONObject("transport").getString("path"))
        assertEquals("cdn.example", ws.getJSONObject("transport").getJSONObject("headers").getString("Host"))
        // Neither ws nor grpc gets a flow or network field.
        assertFalse(ws.has("flow") || ws.has("network"))
        val grpc = proxyOutbound(singboxJsonFromVlessShareLink("vless://u@node.example?security=tls&type=grpc&serviceName=Tun")!!)
        assertEquals("Tun", grpc.getJSONObject("transport").getString("service_name"))
        assertFalse(grpc.has("flow") || grpc.has("network"))
        val split = proxyOutbound(singboxJsonFromVlessShareLink("vless://u@node.example?security=tls&type=splithttp")!!)
        // splithttp is emitted as the xhttp transport.
        assertEquals("xhttp", split.getJSONObject("transport").getString("type"))
    }

    @Test
    fun extraDownloadSettingsKeepPlusSignsOfTheirJson() {
        // `Uri.encode` turns "+" into "%2B", so the check below shows the decoded path keeps "+"
        // and not a space.
        val extra = Uri.encode("""{"downloadSettings":{"address":"dl.example","port":8443,"path":"/d+l"}}""")
        val proxy = proxyOutbound(
            singboxJsonFromVlessShareLink("vless://u@203.0.113.7?type=xhttp&security=reality&pbk=PUB&mode=packet-up&extra=$extra")!!
        )
        val download = proxy.getJSONObject("transport").getJSONObject("downloadSettings")
        // The extra's address becomes server in downloadSettings.
        assertEquals("dl.example", download.getString("server"))
        assertEquals("/d+l", download.getString("path"))
    }

    @Test
    fun linksWithoutUsableSecurityOrIdentityAreRejected() {
        // Rejected in turn: security none, TLS with a Reality key, no user id, and a scheme other
        // than vless.
        assertNull(singboxJsonFromVlessShareLink("vless://u@node.example:443?security=none"))
        assertNull(singboxJsonFromVlessShareLink("vless://u@node.example:443?security=tls&pbk=PUB"))
        assertNull(singboxJsonFromVlessShareLink("vless://node.example:443?security=tls"))
        assertNull(singboxJsonFromVlessShareLink("trojan://u@node.example:443?security=tls"))
    }
}
