/*
 * Builds the sets of hosts, domain suffixes and IPv4 literals that payment web traffic should
 * reach outside the VPN, merging built-in defaults with values saved in PreferencesManager.
 * mergeFromBroadcast copies usable fields from an AppBroadcastResponse into prefs, so the resolve
 * functions reflect broadcast values only after it has run. resolveDomainSuffixes feeds both
 * resolveBypassHosts and resolveBypassSuffixes, and the resolvers also add hosts parsed from the
 * base URL or the API mirror list through hostFromUrl. All changeable state lives in prefs; the
 * object itself only holds constant defaults.
 */
package com.mivano.utils

import android.net.Uri
import com.mivano.data.models.AppBroadcastResponse
import java.net.Inet4Address
import java.net.InetAddress

object PaymentWebBypassConfig {

    /** Домены оплаты по умолчанию (если broadcast не задал paymentWebVpnBypassDomains). */
    val DEFAULT_DOMAIN_SUFFIXES: List<String> =
        listOf("mainsite.example", "altsite.example", "pay.altsite.example", "cloudpayments.ru")

    /**
     * Exact hostnames that resolveBypassHosts always includes, whatever prefs hold.
     */
    private val DEFAULT_BYPASS_HOSTS: Set<String> = setOf(
        "mainsite.example",
        "www.mainsite.example",
        "altsite.example",
        "www.altsite.example",
        "pay.altsite.example",
        "cloudpayments.ru",
        "widget.cloudpayments.ru",
        "orders.cloudpayments.ru",
        "static.cloudpayments.ru",
        "203.0.113.58",
    )

    /**
     * Used only when the built-in comma-separated list yields no entries.
     */
    private val DEFAULT_TLS_IPV4_WHITELIST: Set<String> = setOf("203.0.113.58")

    private val DEFAULT_CLOUD_SUFFIXES = listOf(
        "cloudpayments.ru",
    )

    /** Базовый URL портала оплаты. */
    fun resolvePaymentWebBaseUrl(prefs: PreferencesManager): String {
        val fromPrefs = prefs.paymentWebBaseUrl?.trim()?.trimEnd('/')
        return if (!fromPrefs.isNullOrEmpty()) fromPrefs else "https://mainsite.example".trim().trimEnd('/')
    }

    /** Полный URL страницы тарифов (из broadcast) или null. */
    fun resolvePaymentWebTariffUrl(prefs: PreferencesManager): String? =
        prefs.paymentWebTariffUrl?.trim()?.takeIf { it.isNotEmpty() }

    /** Поддерживает ли эта сборка обход для оплаты; всегда true. */
    fun paymentBypassSupportedByApk(): Boolean = true

    fun paymentWebRequiresDirect(prefs: PreferencesManager): Boolean =
        prefs.paymentWebRequiresDirect

    /**
     * Blank entries are filtered on read as well as on merge, so a blank value stored in prefs
     * never reaches callers.
     */
    fun resolveBrowserFallbackUrls(prefs: PreferencesManager): List<String> =
        prefs.paymentWebBrowserFallbackUrls.filter { it.isNotBlank() }

    /**
     * Each field is written only when the broadcast carries a usable value, so a null or omitted
     * field never clears an earlier setting. One exception: a domain list whose entries all
     * normalize to empty is stored as an empty list, which makes resolveDomainSuffixes fall back
     * to DEFAULT_DOMAIN_SUFFIXES.
     */
    fun mergeFromBroadcast(prefs: PreferencesManager, response: AppBroadcastResponse) {
        response.paymentWebRequiresDirect?.let { prefs.paymentWebRequiresDirect = it }
        response.paymentWebVpnBypassDomains
            ?.takeIf { it.isNotEmpty() }
            ?.map { normalizeDomainSuffix(it) }
            ?.filter { it.isNotEmpty() }
            ?.let { prefs.paymentWebVpnBypassDomains = it }
        // Stored without a trailing slash, matching what resolvePaymentWebBaseUrl returns.
        response.paymentWebBaseUrl?.trim()?.takeIf { it.isNotEmpty() }?.let {
            prefs.paymentWebBaseUrl = it.trimEnd('/')
        }
        response.paymentWebTariffUrl?.trim()?.takeIf { it.isNotEmpty() }?.let {
            prefs.paymentWebTariffUrl = it
        }
        // A non-empty list made only of blank strings is stored as an empty list.
        response.paymentWebBrowserFallbackUrls
            ?.takeIf { it.isNotEmpty() }
            ?.filter { it.isNotBlank() }
            ?.let { prefs.paymentWebBrowserFallbackUrls = it }
    }

    fun resolveBypassHosts(prefs: PreferencesManager): Set<String> {
        val out = mutableSetOf<String>()
        out.addAll(DEFAULT_BYPASS_HOSTS)
        for (domain in resolveDomainSuffixes(prefs)) {
            out.add(domain)
            if (!domain.startsWith("www.")) {
                out.add("www.$domain")
            }
        }
        for (mirror in prefs.apiMirrorList) {
            hostFromUrl(mirror)?.lowercase()?.let { out.add(it) }
        }
        return out
    }

    /** Домены оплаты плюс суффиксы CloudPayments. */
    fun resolveBypassSuffixes(prefs: PreferencesManager): List<String> {
        // A set drops duplicates between the two sources; mutableSetOf keeps insertion order, so
        // the list keeps domains first and then cloud suffixes.
        val out = mutableSetOf<String>()
        out.addAll(resolveDomainSuffixes(prefs))
        out.addAll(DEFAULT_CLOUD_SUFFIXES)
        return out.toList()
    }

    /** Домены оплаты: из настроек или по умолчанию, плюс хосты базового URL и зеркал API. */
    fun resolveDomainSuffixes(prefs: PreferencesManager): List<String> {
        val fromPrefs = prefs.paymentWebVpnBypassDomains
        val out = mutableSetOf<String>()
        // Saved domains replace the defaults entirely rather than being added to them.
        if (fromPrefs.isNotEmpty()) {
            fromPrefs.forEach { out.add(normalizeDomainSuffix(it)) }
        } else {
            DEFAULT_DOMAIN_SUFFIXES.forEach { out.add(it) }
        }
        // The base URL host is always added, so a custom portal host is bypassed even when it is
        // missing from the domain list.
        hostFromUrl(resolvePaymentWebBaseUrl(prefs))?.let { out.add(it) }
        for (mirror in prefs.apiMirrorList) {
            hostFromUrl(mirror)?.let { out.add(it) }
        }
        // Removes entries that normalization reduced to an empty string.
        return out.filter { it.isNotEmpty() }
    }

    fun resolveTlsIpv4Whitelist(prefs: PreferencesManager): Set<String> {
        val out = mutableSetOf<String>()
        "203.0.113.58"
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { out.add(it) }
        if (out.isEmpty()) {
            out.addAll(DEFAULT_TLS_IPV4_WHITELIST)
        }
        // Only mirrors whose host is an IPv4 literal are added; named hosts are skipped.
        prefs.apiMirrorList.forEach { raw ->
            val host = hostFromUrl(raw) ?: return@forEach
            if (isIpv4Literal(host)) out.add(host)
        }
        return out
    }

    /** Хост URL в нижнем регистре; без схемы подставляется https://. */
    private fun hostFromUrl(url: String): String? {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return null
        // runCatching turns a parse failure into null, so one malformed URL can't abort a resolver
        // loop.
        return runCatching {
            val withScheme = if (trimmed.contains("://")) trimmed else "https://$trimmed"
            Uri.parse(withScheme).host?.lowercase()
        }.getOrNull()
    }

    /** Истина, если хост — IPv4-адрес; имена не разрешаются через DNS. */
    private fun isIpv4Literal(host: String): Boolean =
        host.all { it.isDigit() || it == '.' } && runCatching { InetAddress.getByName(host) as Inet4Address }.isSuccess

    /**
     * Example trace: " *.Pay.Example/ " trims and lowercases to "*.pay.example/", loses "*." to
     * give "pay.example/", then loses the slash to give "pay.example".
     */
    private fun normalizeDomainSuffix(raw: String): String {
        var value = raw.trim().lowercase()
        if (value.startsWith("*.")) value = value.removePrefix("*.")
        if (value.startsWith(".")) value = value.removePrefix(".")
        value = value.trimEnd('/')
        return value
    }
}
