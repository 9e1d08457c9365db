/*
 * Turns a dialog button press into a call on MainActivity. The id given at construction picks one
 * of five static handlers, each receiving the activity, the dialog and the pressed button's which
 * value.
 */
package com.mivano;

import android.content.DialogInterface;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {

    public final int id;

    public final MainActivity activity;

    public MainDialogClickListener(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // Ids 0 and 2 serve the probe-failure dialog and 1 and 3 the max-recoveries dialog. Any id
        // outside 0 to 3 confirms subscription expiry, so each listener's id must match its dialog
        // button.
        switch (this.id) {
            case 0:
                MainActivity.onProbeFailureRetryClick(this.activity, dialog, which);
                return;
            case 1:
                MainActivity.onMaxRecoveriesCancelClick(this.activity, dialog, which);
                return;
            case 2:
                MainActivity.onProbeFailureSwitchEndpointClick(this.activity, dialog, which);
                return;
            case 3:
                MainActivity.onMaxRecoveriesRetryClick(this.activity, dialog, which);
                return;
            default:
                MainActivity.onSubscriptionExpiredConfirmed(this.activity, dialog, which);
                return;
        }
    }
}
