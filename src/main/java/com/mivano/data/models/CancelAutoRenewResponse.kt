/*
 * Response to cancelling auto-renewal, carrying a status string and a message.
 */
package com.mivano.data.models

data class CancelAutoRenewResponse(
    val status: String,
    val message: String
)
