package com.mivano.vpn;

import b5.a_2;

import java.util.concurrent.Callable;

/**
 * Raw Callable, so callers must cast the result. Type 0 opens once, and any other value runs the
 * connection I/O.
 */
public final class VpnOpenCallable implements Callable {
    // selects which open step runs
    public final int type;
    public final a_2 peer;

    public VpnOpenCallable(a_2 peer, int type) {
        this.type = type;
        this.peer = peer;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.type) {
            case 0:
                return MivanoVpnService$openAndroidPeerTcp$runOpen$1.invokeOpenOnce(this.peer);
            default:
                return MivanoVpnService.runAndroidPeerConnIo(this.peer);
        }
    }
}
