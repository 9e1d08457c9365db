/*
 * Chooses where a peer TCP open runs; the caller waits for its Long result in every branch.
 */
package com.mivano.vpn

import java.util.concurrent.TimeUnit

/** Runs [openOnce] on the serial peer executor, the peer wire thread, or inline. */
internal class PeerTcpOpenRunner(
    private val service: MivanoVpnService,
    private val openOnce: () -> Long,
) : () -> Long {
    override fun invoke(): Long =
        when {
            // This branch is checked first; it waits at most 30 seconds, and a timeout or failure
            // is thrown from Future.get.
            service.useSerialPeerWireThreadVe775() ->
                service
                    .peerJniWireExecutorVe775()
                    .submit(VpnOpenCallable(openOnce, 0))
                    .get(30, TimeUnit.SECONDS) as Long
            service.useUnifiedPeerHandlerVe803() ->
                service.runOnPeerWireStyleThreadVe770(openOnce)
            else -> openOnce()
        }
}
