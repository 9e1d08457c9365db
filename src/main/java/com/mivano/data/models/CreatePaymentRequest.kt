/*
 * Request body asking the server to create a payment for an email and a plan.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class CreatePaymentRequest(
    @SerializedName("email") val email: String,
    @SerializedName("plan") val plan: String,
)
