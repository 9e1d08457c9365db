package com.mivano.vpn

/**
 * Minimal IPv4 DoQ/DoH server addresses used for the H363 bypass.
 */
object QuicH363MinimalDohBypassCidrs {

    /**
     * Every entry is a single IPv4 host.
     */
    val CIDRS: List<String> = listOf(
        "172.64.41.3/32",
        "172.64.41.4/32",
        "8.8.8.8/32",
        "8.8.4.4/32",
        "1.1.1.1/32",
        "1.0.0.1/32"
    )
}
