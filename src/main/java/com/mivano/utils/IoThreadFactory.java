/*
 * Hands thread creation to one of two log classes. A type of 0 uses RemoteClientLog, and any other
 * value, negative ones included, uses TrafficErrorLog.
 */
package com.mivano.utils;

import java.util.concurrent.ThreadFactory;

public final class IoThreadFactory implements ThreadFactory {
    // selects which log's executor thread is created
    public final int type;

    public IoThreadFactory(int type) {
        this.type = type;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (this.type) {
            case 0:
                return RemoteClientLog.newDaemonThread(r);
            default:
                return TrafficErrorLog.createDaemonScanThread(r);
        }
    }
}
