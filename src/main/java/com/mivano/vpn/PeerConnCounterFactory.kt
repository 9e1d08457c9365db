/*
 * Creates a new AtomicLong at zero and ignores the Long argument it receives.
 */
package com.mivano.vpn

import java.util.concurrent.atomic.AtomicLong

internal object PeerConnCounterFactory : (Long) -> AtomicLong {
    override fun invoke(it: Long) = AtomicLong(0L)
}
