package com.mivano.vpn

/**
 * IPv4 CIDRs used for H376 curated browser-host UDP/443 reject.
 */
object QuicH376BrowserQuicRejectIpCidrs {

    /**
     * IPv4 only, with prefixes from /13 to /19. IPv6 destinations are not matched by this list.
     */
    val CIDRS: List<String> = listOf(
        "77.88.0.0/18",
        "5.255.0.0/16",
        "213.180.192.0/19",
        "84.201.128.0/18",
        "216.239.32.0/19",
        "172.217.0.0/16",
        "142.250.0.0/15",
        "172.64.0.0/13",
        "104.16.0.0/13"
    )
}
