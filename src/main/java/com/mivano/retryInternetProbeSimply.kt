/*
 * Reruns the internet probe tagged "simple_retry", with userAction set to true.
 */
package com.mivano

internal suspend fun MainActivity.retryInternetProbeSimply() {
    runInternetProbeSuspend(trigger = "simple_retry", userAction = true)
}
