package com.mivano;

import androidx.activity.result.ActivityResultCallback;

import com.journeyapps.barcodescanner.ScanIntentResult;

/**
 * Routes a result callback by id. Id 0 receives a ScanIntentResult; any other id receives a Boolean
 * camera-permission result.
 */
public final class ActivationResultListener implements ActivityResultCallback {

    public final int id;

    public final ActivationActivity activity;

    public ActivationResultListener(ActivationActivity activationActivity, int id) {
        this.id = id;
        this.activity = activationActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        switch (this.id) {
            case 0:
                ActivationActivity.onScanResult(this.activity, (ScanIntentResult) result);
                return;
            default:
                ActivationActivity.onCameraPermissionResult(this.activity, (Boolean) result);
                return;
        }
    }
}
