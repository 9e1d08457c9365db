/*
 * Lets one View.OnClickListener class serve ActivationActivity's three buttons: each instance
 * keeps the activity and a fixed id, and onClick hands the activity and clicked view to the static
 * handler that id selects.
 */
package com.mivano;

import android.view.View;

public final class ActivationClickListener implements View.OnClickListener {

    public final int id;

    public final ActivationActivity activity;

    public ActivationClickListener(ActivationActivity activationActivity, int id) {
        this.id = id;
        this.activity = activationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 and 1 pick scan and activate; any other id, negatives included, falls through to
        // the pay handler.
        switch (this.id) {
            case 0:
                ActivationActivity.onScanButtonClick(this.activity, view);
                return;
            case 1:
                ActivationActivity.onActivateButtonClick(this.activity, view);
                return;
            default:
                ActivationActivity.onPayButtonClick(this.activity, view);
                return;
        }
    }
}
