/*
 * Creates threads by delegating to one of six log classes, chosen by the index fixed at
 * construction.
 */
package com.mivano.debug;

import java.util.concurrent.ThreadFactory;

public final class DebugThreadFactory implements ThreadFactory {
    public final int factoryIndex;

    public DebugThreadFactory(int index) {
        this.factoryIndex = index;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Indexes 0 to 4 each map to their own class; any other value, negatives included, falls
        // through to Ve1009DebugLog.
        switch (this.factoryIndex) {
            case 0:
                return DebugA72881Log.createThread(runnable);
            case 1:
                return Debug6bd393Log.createThread(runnable);
            case 2:
                return SessionRuntimeLog.createThread(runnable);
            case 3:
                return VpnPowerDiagLog.createThread(runnable);
            case 4:
                return NetHandoffDebugLog.createThread(runnable);
            default:
                return Ve1009DebugLog.createThread(runnable);
        }
    }
}
