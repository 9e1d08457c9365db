/*
 * Fetches the mirrors-only response from the API service and returns it as is.
 */
package com.mivano.data

import com.mivano.data.models.ApiMirrorsOnlyResponse

internal suspend fun SubscriptionRepository.fetchPayApiMirrorsOnly(): ApiMirrorsOnlyResponse =
    apiService.getApiMirrorsOnly()
