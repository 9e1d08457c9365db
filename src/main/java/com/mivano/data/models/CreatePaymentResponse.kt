/*
 * Gson model for the payment creation reply that accepts several spellings of each key; every
 * field may be absent.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class CreatePaymentResponse(
    @SerializedName(value = "confirmation_url", alternate = ["confirmationUrl", "url", "payment_url"]) val confirmationUrl: String? = null,
    @SerializedName(value = "invoice_id", alternate = ["invoiceId", "InvoiceId", "payment_id", "paymentId", "id", "order_id", "orderId"]) val invoiceId: String? = null,
    /** Сумма в рублях. */
    @SerializedName(value = "amount", alternate = ["amount_rub", "amountRub", "Amount"]) val amountRub: Double? = null,
)
