/*
 * Reruns the internet probe tagged "manual_retry", with userAction set to false.
 */
package com.mivano

internal suspend fun MainActivity.retryInternetProbeManually() {
    runInternetProbeSuspend(trigger = "manual_retry", userAction = false)
}
