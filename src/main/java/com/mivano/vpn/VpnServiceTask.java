/*
 * Runnable that runs one of fifteen service tasks, chosen by type, against a stored Service. Types
 * 0 to 11 call static MivanoVpnService steps: a debug reconnect tick, warm-up endings and reloads,
 * reload ticks, core start stages and egress-probe scheduling. Types 12 and 13 go through the
 * companion objects of two runnable classes. Any other value handles a quick-settings tile click.
 * The service is cast only when run executes, so a type that does not match the service fails with
 * a ClassCastException then, not at construction.
 */
package com.mivano.vpn;

import android.app.Service;

/**
 * Types 0 to 13 require service to be a MivanoVpnService. Any other value, negative ones
 * included, requires a VpnQuickSettingsTileService.
 */
public final class VpnServiceTask implements Runnable {
    // selects which service task runs
    public final int type;
    public final Service service;

    public VpnServiceTask(Service service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            // Each case calls exactly one step and then breaks, so no case falls through, and
            // separate core start stages must be queued as separate tasks.
            case 0:
                MivanoVpnService.debugAutoReconnectTick((MivanoVpnService) this.service);
                break;
            case 1:
                MivanoVpnService.runWarmupEnd((MivanoVpnService) this.service);
                break;
            case 2:
                MivanoVpnService.runWarmupEndReload((MivanoVpnService) this.service);
                break;
            case 3:
                MivanoVpnService.runWarmupStartReload((MivanoVpnService) this.service);
                break;
            case 4:
                MivanoVpnService.staleRouteReloadTick((MivanoVpnService) this.service);
                break;
            case 5:
                MivanoVpnService.uploadFallbackReloadTick((MivanoVpnService) this.service);
                break;
            case 6:
                MivanoVpnService.invokeStartVpnCore((MivanoVpnService) this.service);
                break;
            case 7:
                MivanoVpnService.recordVpnCoreStartedAtMs((MivanoVpnService) this.service);
                break;
            case 8:
                MivanoVpnService.schedulePeriodicEgressProbeTick((MivanoVpnService) this.service);
                break;
            case 9:
                MivanoVpnService.onVpnCoreStarted((MivanoVpnService) this.service);
                break;
            case 10:
                MivanoVpnService.launchVpnCore((MivanoVpnService) this.service);
                break;
            case 11:
                MivanoVpnService.startVpnCoreRunCatching((MivanoVpnService) this.service);
                break;
            case 12:
                // Cases 12 and 13 call companion objects instead of MivanoVpnService statics, but
                // they still require the service to be a MivanoVpnService.
                Ve842CircuitScanRunnable.Companion.runCircuitScanChecks((MivanoVpnService) this.service);
                break;
            case 13:
                Ve977OemKeepAliveRunnable.Companion.runOemKeepAliveProbe((MivanoVpnService) this.service);
                break;
            default:
                // Reached for any type of 14 or more and for every negative type.
                VpnQuickSettingsTileService.handleTileClick((VpnQuickSettingsTileService) this.service);
                break;
        }
    }
}
