/*
 * Carries a MainActivity, a string and an id into a Runnable so that posting it later runs one of
 * two static MainActivity methods: id 0 reconciles the VPN UI, any other id handles a connect
 * timeout, and the string is passed through unchanged.
 */
package com.mivano;

public final class MainDelayedRunnable implements Runnable {

    public final int id;

    public final MainActivity activity;

    public final String value;

    public MainDelayedRunnable(MainActivity mainActivity, String value, int id) {
        this.id = id;
        this.activity = mainActivity;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                MainActivity.reconcileVpnUi(this.activity, this.value);
                return;
            default:
                MainActivity.handleConnectTimeout(this.activity, this.value);
                return;
        }
    }
}
