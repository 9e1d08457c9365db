package com.mivano.vpn

/** `key:value` entries of a peer TCP send-queue map. */
internal object PeerTcpSendQEntryFormat : (Map.Entry<String, Int>) -> CharSequence {
    /**
     * An entry "x" to 12 yields x:12, in map iteration order.
     */
    override fun invoke(e: Map.Entry<String, Int>): CharSequence = "${e.key}:${e.value}"
}
