/*
 * Fetches API health status from the API service and returns it unchanged.
 */
package com.mivano.data

import com.mivano.data.models.ApiHealthResponse

internal suspend fun SubscriptionRepository.fetchPayApiHealth(): ApiHealthResponse = apiService.getApiHealth()
