/*
 * Shares one checked-change listener class between MainActivity's mode toggle and
 * SubscriptionActivity's auto-renew toggle, forwarding the button and its new checked state to the
 * handler the id selects.
 */
package com.mivano;

import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

public final class MainSubscriptionCheckListener implements CompoundButton.OnCheckedChangeListener {

    public final int id;

    public final AppCompatActivity activity;

    public MainSubscriptionCheckListener(AppCompatActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // The activity is cast per branch, so id 0 needs a MainActivity and any other id a
        // SubscriptionActivity; a mismatch throws ClassCastException.
        switch (this.id) {
            case 0:
                MainActivity.onModeToggleChanged((MainActivity) this.activity, button, isChecked);
                return;
            default:
                SubscriptionActivity.onAutoRenewToggled((SubscriptionActivity) this.activity, button, isChecked);
                return;
        }
    }
}
