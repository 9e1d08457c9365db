package com.mivano.vpn

/** `key:value` entries in [MivanoVpnService.samplePeerTcpSendQVe1003]. */
internal object PeerTcpSendQEntryFormat : (Map.Entry<String, Int>) -> CharSequence {
    /**
     * An entry "x" to 12 yields x:12, in map iteration order.
     */
    override fun invoke(e: Map.Entry<String, Int>): CharSequence = "${e.key}:${e.value}"
}
