package com.mivano;

import c4.t_2;

/**
 * Routes a result callback by id. Id 0 receives a t_2 scan result; any other id receives a Boolean
 * camera-permission result.
 */
public final class ActivationResultListener implements b.c_2 {

    public final int id;

    public final ActivationActivity activity;

    public ActivationResultListener(ActivationActivity activationActivity, int i) {
        this.id = i;
        this.activity = activationActivity;
    }

    @Override // b.c_2
    public final void a(Object obj) {
        switch (this.id) {
            case 0:
                ActivationActivity.onScanResult(this.activity, (t_2) obj);
                return;
            default:
                ActivationActivity.onCameraPermissionResult(this.activity, (Boolean) obj);
                return;
        }
    }
}
