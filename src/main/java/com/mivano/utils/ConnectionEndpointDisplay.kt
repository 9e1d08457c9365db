/*
 * Finds a displayable IPv4 address for a host and the Russian name of that address's country.
 * fetchCountryNameRu checks the address shape and builds an OkHttp client bound to the first
 * non-VPN internet network from PayApiNetworkPicker, or a default client if there is none. It then
 * asks four web lookup services in turn, and each answer is parsed as plain text or as JSON. The
 * first two-letter alphabetic code becomes a Locale country name. resolveDisplayIpv4 takes the
 * address from the host string or its anti-loop CIDR, and otherwise falls back to a DNS lookup.
 */
package com.mivano.utils

import android.content.Context
import android.net.Network
import com.mivano.data.PayApiNetworkPicker
import com.mivano.vpn.dialHostToAntiLoopIpCidrOrNull
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.InetAddress
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The endpoint's IPv4 and its country, for display in the UI.
 */
object ConnectionEndpointDisplay {

    private val ipv4Regex = Regex("^\\d{1,3}(?:\\.\\d{1,3}){3}$")
    /**
     * Connect and read each wait up to 6 s, while the whole call, redirects included, is capped at
     * 10 s.
     */
    private const val COUNTRY_IP_TIMEOUT_SEC = 6L
    private const val COUNTRY_IP_CALL_TIMEOUT_SEC = 10L

    private fun buildClient(net: Network?): OkHttpClient {
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(COUNTRY_IP_TIMEOUT_SEC, TimeUnit.SECONDS)
            readTimeout(COUNTRY_IP_TIMEOUT_SEC, TimeUnit.SECONDS)
            callTimeout(COUNTRY_IP_CALL_TIMEOUT_SEC, TimeUnit.SECONDS)
            followRedirects(true)
        }
        // With a null network, sockets and DNS use the system defaults.
        if (net != null) {
            // Sockets and DNS lookups go through the given network.
            builder.socketFactory(net.socketFactory)
            builder.dns(object : Dns {
                override fun lookup(hostname: String): List<InetAddress> {
                    // A failed or null lookup on the chosen network becomes an empty list, which
                    // sends the host to the system resolver below.
                    val lookup = runCatching { net.getAllByName(hostname)?.toList() ?: emptyList() }
                        .getOrDefault(emptyList())
                    if (lookup.isNotEmpty()) {
                        return lookup
                    }
                    return try {
                        InetAddress.getAllByName(hostname).toList()
                    } catch (e: NullPointerException) {
                        throw UnknownHostException("Broken system behaviour for dns lookup of $hostname").apply {
                            initCause(e)
                        }
                    }
                }
            })
        }
        return builder.build()
    }

    /** ISO code from a JSON answer: first [field], then countryCode and country_code. */
    private fun fetchIsoViaJsonField(client: OkHttpClient, url: String, field: String = "country_code"): String? {
        val request = Request.Builder().apply {
            url(url)
            header("User-Agent", "clientapp/1 country-lookup")
            header("Accept", "application/json,text/plain,*/*")
        }.build()
        // use closes the response on every path. A non-2xx status gives null without reading the
        // body.
        return client.newCall(request).execute().use { r ->
            if (!r.isSuccessful) return@use null
            val b = r.body?.string()?.trim().orEmpty()
            if (b.isEmpty()) return@use null
            // Malformed JSON gives null. With the default field, the last check repeats the first.
            val iso = runCatching {
                val obj = JSONObject(b)
                var v = obj.optString(field, "").trim()
                if (v.isEmpty()) v = obj.optString("countryCode", "").trim()
                if (v.isEmpty()) v = obj.optString("country_code", "").trim()
                v
            }.getOrNull()
            if (iso.isNullOrEmpty()) null else iso
        }
    }

    /** ISO code as plain text; only 2–3 characters are accepted. */
    private fun fetchIsoViaPlainBody(client: OkHttpClient, url: String): String? {
        val request = Request.Builder().apply {
            url(url)
            header("User-Agent", "clientapp/1 country-lookup")
            header("Accept", "text/plain")
        }.build()
        return client.newCall(request).execute().use { r ->
            if (!r.isSuccessful) return@use null
            // Case is not checked here: "us" passes and is uppercased by the caller, while a
            // 4-character body gives null.
            r.body?.string()?.trim()?.takeIf { it.length in 2..3 }
        }
    }

    /**
     * Russian name of the country of an IPv4 address.
     * The providers are asked in turn until one returns a valid two-letter code.
     */
    fun fetchCountryNameRu(context: Context, ipv4: String): String? {
        val ip = ipv4.trim()
        if (!ipv4Regex.matches(ip)) return null
        val net = PayApiNetworkPicker.firstInternetNetworkNotVpnTransport(context)
        val client = buildClient(net)
        val providers = listOf<(OkHttpClient) -> String?>(
            { c -> fetchIsoViaPlainBody(c, "https://ipapi.co/$ip/country_code/") },
            { c -> fetchIsoViaJsonField(c, "https://ipwho.is/$ip", "country_code") },
            { c -> fetchIsoViaJsonField(c, "https://api.country.is/$ip", "country") },
            { c -> fetchIsoViaPlainBody(c, "https://ipinfo.io/$ip/country") },
        )
        for (provider in providers) {
            // Timeouts and I/O errors thrown by a provider are caught here, so the loop goes on.
            // For example, " us " becomes "US".
            val iso = runCatching { provider(client) }.getOrNull()?.trim()?.uppercase(Locale.ROOT)
            // A three-letter answer such as "USA" is skipped here, and the next provider is asked.
            if (iso == null || iso.length != 2 || !iso.all { it.isLetter() }) continue
            val ruName = Locale("", iso).getDisplayCountry(Locale("ru"))
            // The first valid code ends the search, even when the name is blank and null is
            // returned.
            return ruName.ifBlank { null }
        }
        return null
    }

    /** IPv4 from a host or IP, or from the host's anti-loop CIDR. */
    fun ipv4FromHostOrNull(hostOrIp: String?): String? {
        val trimmed = hostOrIp?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        if (ipv4Regex.matches(trimmed)) return trimmed
        val cidr = dialHostToAntiLoopIpCidrOrNull(trimmed) ?: return null
        val ipOnly = cidr.substringBefore("/").trim()
        return if (ipv4Regex.matches(ipOnly)) ipOnly else null
    }

    /**
     * The IPv4 of the host itself first, otherwise through [dnsLookup].
     */
    fun resolveDisplayIpv4(
        hostOrIp: String,
        dnsLookup: (String) -> String? = { host ->
            runCatching { InetAddress.getByName(host).hostAddress }
                .getOrNull()
                ?.takeIf { ipv4Regex.matches(it) }
        }
    ): String? {
        // The default lookup keeps only IPv4-shaped text, so a host that resolves to IPv6 first
        // gives null.
        return ipv4FromHostOrNull(hostOrIp) ?: dnsLookup(hostOrIp.trim())
    }
}
