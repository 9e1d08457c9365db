/*
 * Runnable that forwards to one of three static MivanoVpnService rotation steps, passing each the
 * stored service, context and action string. A type of 0 runs maybeAutoRotateVless, 1 runs
 * autoRotateVlessTick, and any other value runs autoRotateVless.
 */
package com.mivano.vpn;

import android.content.Context;

public final class AutoRotateVlessTask implements Runnable {
    // selects which rotation step runs
    public final int type;
    public final MivanoVpnService vpnService;
    public final Context context;
    public final String action;

    public AutoRotateVlessTask(MivanoVpnService vpnService, Context context, String action, int type) {
        this.type = type;
        this.vpnService = vpnService;
        this.context = context;
        this.action = action;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 0:
                MivanoVpnService.maybeAutoRotateVless(this.vpnService, this.context, this.action);
                break;
            case 1:
                MivanoVpnService.autoRotateVlessTick(this.vpnService, this.context, this.action);
                break;
            // Negative values and anything above 1 all land here, so only 0 and 1 avoid running
            // the full rotation.
            default:
                MivanoVpnService.autoRotateVless(this.vpnService, this.context, this.action);
                break;
        }
    }
}
