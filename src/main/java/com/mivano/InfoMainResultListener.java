/*
 * One ActivityResultCallback shared by two activities for the VPN-permission result: the id picks
 * InfoActivity's or MainActivity's handler, and the stored activity is cast to that type.
 */
package com.mivano;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AppCompatActivity;

public final class InfoMainResultListener implements ActivityResultCallback {

    public final int id;

    public final AppCompatActivity activity;

    public InfoMainResultListener(AppCompatActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object result) {
        // The id and the activity must agree: id 0 with anything but an InfoActivity, or another
        // id with anything but a MainActivity, fails the cast with ClassCastException.
        switch (this.id) {
            case 0:
                InfoActivity.handleVpnPermissionResult((InfoActivity) this.activity, (ActivityResult) result);
                return;
            default:
                MainActivity.onVpnPermissionResult((MainActivity) this.activity, (ActivityResult) result);
                return;
        }
    }
}
