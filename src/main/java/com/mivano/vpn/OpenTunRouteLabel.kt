package com.mivano.vpn

/** Route labels `first/second` for [MivanoVpnService.openTun]. */
internal object OpenTunRouteLabel : (Pair<*, *>) -> CharSequence {
    override fun invoke(it: Pair<*, *>): CharSequence = "${it.first}/${it.second}"
}
