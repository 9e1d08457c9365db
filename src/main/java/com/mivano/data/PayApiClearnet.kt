package com.mivano.data

import com.mivano.VpnSecureApp
import java.util.concurrent.atomic.AtomicInteger

/**
 * Pay-API без VPN: на время [block] pay-запросы привязываются к сети вне VPN.
 */
object PayApiClearnet {
    /** Calls inside [withBinding] now; the last one to end clears the binding. */
    private val active = AtomicInteger()

    suspend fun <T> withBinding(block: suspend () -> T): T {
        val ctx = try {
            VpnSecureApp.instance
        } catch (_: Throwable) {
            null
        }
        val pick = if (ctx != null) {
            try {
                PayApiNetworkPicker.awaitNotVpnNetwork(ctx, 8000L)
            } catch (_: Throwable) {
                null
            }
        } else {
            null
        }
        // On timeout after 8000 ms, lookup failure or no app instance, pick is null and block runs
        // without a binding.
        PayApiForcedNetworkHolder.network = pick
        active.incrementAndGet()
        try {
            ApiClient.evictPayConnectionPool()
        } catch (_: Throwable) {
        }
        try {
            return block()
        } finally {
            // This clears the binding even when block throws, once no other call still runs.
            if (active.decrementAndGet() == 0) PayApiForcedNetworkHolder.network = null
        }
    }
}
