/*
 * Reruns the internet probe tagged "dialog_retry", with userAction set to true.
 */
package com.mivano

internal suspend fun MainActivity.retryInternetProbeFromDialog() {
    runInternetProbeSuspend(trigger = "dialog_retry", userAction = true)
}
