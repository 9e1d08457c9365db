/*
 * Classifies payment-flow URLs by host, scheme and path, and builds the payment-result URL. Every
 * check goes through parse, which trims the input and yields null on failure, so the host, scheme
 * and path helpers return lowercase text or an empty string, and an empty host never matches.
 * isPaymentWebViewUrl combines the exact host set with the pay and result path tests.
 * isLikelyBankWebHost rules out the own hosts and card-processor hosts before it matches host
 * substrings.
 */
package com.mivano.utils

import android.net.Uri

internal object PaymentFlowUrls {
    val MIVANO_HOSTS: Set<String> = setOf(
        "mainsite.example",
        "altsite.example",
        "www.mainsite.example",
        "www.altsite.example",
        "pay.altsite.example",
    )

    /**
     * runCatching turns any exception from parsing into null.
     */
    fun parse(url: String): Uri? =
        runCatching { Uri.parse(url.trim()) }.getOrNull()

    fun hostOf(url: String): String = parse(url)?.host?.lowercase().orEmpty()

    fun schemeOf(url: String): String = parse(url)?.scheme?.lowercase().orEmpty()

    fun pathOf(url: String): String = parse(url)?.path?.lowercase().orEmpty()

    fun isHttpOrHttps(url: String): Boolean {
        val s = schemeOf(url)
        return s == "http" || s == "https"
    }

    /**
     * An exact set lookup: subdomains that are not listed, such as m.mainsite.example, do not
     * match.
     */
    fun isMivanoHost(url: String): Boolean = hostOf(url) in MIVANO_HOSTS

    fun isCloudPaymentsHost(url: String): Boolean =
        hostOf(url).contains("cloudpayments")

    fun isAppPayPath(path: String): Boolean =
        path.contains("/app/pay")

    /**
     * Both "/success" and "/success/x" match, but "/successful" does not. "/payment-result"
     * matches anywhere in the path.
     */
    fun isPaymentResultPath(path: String): Boolean =
        path.contains("/payment-result") || path == "/success" || path.startsWith("/success/")

    /** Только app/pay и payment-result на собственных хостах открывают WebView. */
    fun isPaymentWebViewUrl(url: String): Boolean {
        if (!isMivanoHost(url)) return false
        val path = pathOf(url)
        return isAppPayPath(path) || isPaymentResultPath(path)
    }

    fun isLikelyBankWebHost(url: String): Boolean {
        val host = hostOf(url)
        if (host.isEmpty()) return false
        if (isMivanoHost(url)) return false
        if (isCloudPaymentsHost(url)) return false
        // Substring tokens match any host that contains them. The last domain matches only exactly
        // or as a dot-separated subdomain.
        return host.contains("tinkoff") ||
            host.contains("tbank") ||
            host.contains("nspk") ||
            host == "sbp.ru" ||
            host.endsWith(".sbp.ru") ||
            host.contains("sberbank") ||
            host.contains("sberpay")
    }

    fun invoiceIdFromUrl(url: String): String? {
        val uri = parse(url) ?: return null
        // Names are tried in order, and the first trimmed, non-blank value wins. getQueryParameter
        // is case-sensitive, which is why several spellings are listed. For example,
        // ?InvoiceId=%20&invoice_id=42 yields "42".
        return listOf("payment_id", "InvoiceId", "invoice_id", "InvoiceID", "invoiceId")
            .firstNotNullOfOrNull { name ->
                uri.getQueryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
            }
    }

    fun emailFromUrl(url: String): String? {
        val uri = parse(url) ?: return null
        // A blank email parameter falls through to the next name, ending with AccountId.
        return listOf("email", "Email", "AccountId")
            .firstNotNullOfOrNull { name ->
                uri.getQueryParameter(name)?.trim()?.takeIf { it.isNotEmpty() }
            }
    }

    fun paymentResultUrl(
        base: String,
        paymentId: String?,
        email: String?,
    ): String {
        val targetBase = "$base/payment-result"
        val baseUri = parse(targetBase) ?: Uri.parse("https://mainsite.example/payment-result")
        val builder = baseUri.buildUpon()
        paymentId?.trim()?.takeIf { it.isNotEmpty() }?.let {
            builder.appendQueryParameter("InvoiceId", it)
        }
        email?.trim()?.takeIf { it.isNotEmpty() }?.let {
            builder.appendQueryParameter("Email", it)
        }
        return builder.build().toString()
    }
}
