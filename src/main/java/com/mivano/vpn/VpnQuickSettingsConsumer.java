/*
 * Consumer that casts each received tile state to Integer and passes it to
 * VpnQuickSettingsHelper.applyTileState.
 */
package com.mivano.vpn;

import java.util.function.Consumer;

public final class VpnQuickSettingsConsumer implements Consumer {
    @Override // java.util.function.Consumer
    public final void accept(Object tileState) {
        VpnQuickSettingsHelper.applyTileState((Integer) tileState);
    }
}
