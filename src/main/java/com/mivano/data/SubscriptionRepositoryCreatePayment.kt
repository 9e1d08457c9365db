/*
 * Creates a payment for an email and plan through the API service after trimming both.
 */
package com.mivano.data

import com.mivano.data.models.CreatePaymentRequest
import com.mivano.data.models.CreatePaymentResponse

internal suspend fun SubscriptionRepository.createPayment(
    email: String,
    plan: String,
): CreatePaymentResponse {
    val e = email.trim()
    val p = plan.trim()
    // The same trimmed values go as separate arguments and inside the request body.
    return apiService.createPayment(e, p, CreatePaymentRequest(e, p))
}
