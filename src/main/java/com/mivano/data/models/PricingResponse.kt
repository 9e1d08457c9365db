/*
 * Gson maps the top-level pricing JSON onto this class: a currency string, the list of plans, and
 * an optional email-verification flag.
 */
package com.mivano.data.models

import com.google.gson.annotations.SerializedName

data class PricingResponse(
    @SerializedName("currency")
    val currency: String,
    
    @SerializedName("plans")
    val plans: List<PricingPlan>,

    @SerializedName("email_verification_required")
    val emailVerificationRequired: Boolean? = null
)
