/*
 * Runnable that fires one parallel egress probe through MivanoVpnService against a stored host and
 * port, also passing the timestamp of the first probe. A type of 0 calls fireParallel8443Probe,
 * and any other value calls fireParallelProbe.
 */
package com.mivano.vpn;

public final class EgressProbeTask implements Runnable {
    // selects which probe runs
    public final int type;
    public final MivanoVpnService vpnService;
    public final String host;
    public final int port;
    public final long firstProbeMs;

    /**
     * The argument order differs from the field order: firstProbeMs comes before host and port.
     */
    public EgressProbeTask(MivanoVpnService vpnService, long firstProbeMs, String host, int port, int type) {
        this.type = type;
        this.vpnService = vpnService;
        this.host = host;
        this.port = port;
        this.firstProbeMs = firstProbeMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                // Both branches pass the same four values in the same order, host and port before
                // firstProbeMs, so only the method called differs.
                MivanoVpnService.fireParallel8443Probe(this.vpnService, this.host, this.port, this.firstProbeMs);
                break;
            default:
                MivanoVpnService.fireParallelProbe(this.vpnService, this.host, this.port, this.firstProbeMs);
                break;
        }
    }
}
