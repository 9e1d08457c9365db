package com.mivano.vpn;

import java.util.concurrent.ThreadFactory;

/**
 * Types 0 to 3 create MivanoVpnService threads, and any other value creates the default
 * network monitor's notify thread.
 */
public final class VpnThreadFactory implements ThreadFactory {
    // selects which kind of thread is created
    public final int type;

    public VpnThreadFactory(int type) {
        this.type = type;
    }

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable r) {
        switch (this.type) {
            case 0:
                return MivanoVpnService.createCoreExecutorThread(r);
            case 1:
                return MivanoVpnService.createPeerJniWireThread(r);
            case 2:
                return MivanoVpnService.newPeerIoThread(r);
            case 3:
                return MivanoVpnService.newIoThread(r);
            default:
                return VpnDefaultNetworkMonitor.newNotifyThread(r);
        }
    }
}
