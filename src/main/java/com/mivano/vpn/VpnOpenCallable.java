/*
 * Callable that passes a Kotlin Function0 to one of two MivanoVpnService helpers and returns
 * whatever that helper returns. A type of 0 uses invokeOpenOnce, and any other value uses
 * runAndroidPeerConnIo.
 */
package com.mivano.vpn;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.Callable;

public final class VpnOpenCallable implements Callable {
    // selects which open step runs
    public final int type;
    public final Function0 openOnce;

    public VpnOpenCallable(Function0 openOnce, int type) {
        this.type = type;
        this.openOnce = openOnce;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        switch (this.type) {
            case 0:
                return MivanoVpnService.invokeOpenOnce(this.openOnce);
            default:
                return MivanoVpnService.runAndroidPeerConnIo(this.openOnce);
        }
    }
}
