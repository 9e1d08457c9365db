/*
 * Runs one clearnet probe per URL concurrently in the caller's scope and returns true if any of
 * them succeeds.
 */
package com.mivano.utils

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.OkHttpClient

/** Есть ли среди проб в clearnet хотя бы одна успешная. */
internal suspend fun CoroutineScope.anyClearnet(
    urls: List<String>,
    clearnet: OkHttpClient,
    scenario: String,
    ctx: Context
): Boolean {
    val deferred = urls.map { u ->
        async { VpnInternetProbe.oneProbe(clearnet, u, scenario, "clearnet", ctx) }
    }
    // Waits for every probe to finish, even after one has already succeeded; an empty URL list
    // gives false.
    return deferred.awaitAll().any { it }
}
