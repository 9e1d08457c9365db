/*
 * Fetches app update information from the API service without changing it.
 */
package com.mivano.data

import com.mivano.data.models.AppUpdateResponse

internal suspend fun SubscriptionRepository.fetchAppUpdateInfo(): AppUpdateResponse = apiService.getAppUpdate()
