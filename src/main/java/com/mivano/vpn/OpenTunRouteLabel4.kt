package com.mivano.vpn

/**
 * Same first/second route label format as OpenTunRouteLabel3.
 */
internal object OpenTunRouteLabel4 : (Pair<*, *>) -> CharSequence {
    override fun invoke(it: Pair<*, *>): CharSequence = "${it.first}/${it.second}"
}
