/*
 * Passes a deactivation request unchanged to the API service, suspending until its response
 * arrives.
 */
package com.mivano.data

import com.mivano.data.models.DeactivateRequest
import com.mivano.data.models.DeactivateResponse

internal suspend fun SubscriptionRepository.deactivateDevice(body: DeactivateRequest): DeactivateResponse =
    apiService.deactivate(body)
