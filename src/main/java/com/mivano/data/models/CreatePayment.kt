/*
 * Extension helpers that pick a usable amount and invoice id out of a payment creation response,
 * falling back when the server leaves fields blank.
 */
package com.mivano.data.models

import android.net.Uri

fun CreatePaymentResponse.resolveAmountRub(fallbackPriceRub: Int): Double {
    // A missing or non-positive amount yields the plan price: amountRub 0.0 with a fallback of 299
    // returns 299.0.
    return amountRub?.takeIf { it > 0.0 } ?: fallbackPriceRub.toDouble()
}

fun CreatePaymentResponse.resolveInvoiceId(): String? {
    invoiceId?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }

    // Without an explicit id, the query keys of the confirmation URL are tried in the listed
    // order, and the first non-blank value wins.
    val urlRaw = confirmationUrl?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val u = Uri.parse(urlRaw)
    for (key in listOf("InvoiceId", "invoice_id", "invoiceId", "InvId", "payment_id", "PaymentId", "id", "order_id")) {
        u.getQueryParameter(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
    }
    // Fall back to the last meaningful path segment
    u.pathSegments?.map { it.trim() }?.lastOrNull { seg ->
        seg.isNotEmpty() && seg != "payment" && seg != "checkout"
    }?.let { return it }
    // Reached when there is no id field, no matching query key and no path segment other than
    // "payment" or "checkout".
    return null
}
