/*
 * Packs seven deferred actions into one Runnable: the id picks the action and the stored target is
 * cast to the type that action takes. The target is typed as KeyEvent.Callback because both
 * Activity and View implement it, so one field can hold either a MainActivity or a CardView.
 */
package com.mivano;

import android.view.KeyEvent;

import androidx.cardview.widget.CardView;

public final class MainViewRunnable implements Runnable {

    public final int id;

    public final KeyEvent.Callback target;

    public MainViewRunnable(KeyEvent.Callback target, int id) {
        this.id = id;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Ids 0 to 5 cast the target to MainActivity and any other id casts it to CardView, so a
        // wrong id and target pairing fails only when run executes.
        switch (this.id) {
            case 0:
                MainActivity.launchVpnButtonClickJob((MainActivity) this.target);
                return;
            case 1:
                MainActivity.runOemBatteryExemptionAfterTun((MainActivity) this.target);
                return;
            case 2:
                MainActivity.reconcileVpnUiOnResume((MainActivity) this.target);
                return;
            case 3:
                MainActivity.checkForAppUpdateInBackground((MainActivity) this.target);
                return;
            case 4:
                MainActivity.reconcileVpnUiOnCreate((MainActivity) this.target);
                return;
            case 5:
                MainActivity.refreshConnectionDetailsIfAlive((MainActivity) this.target);
                return;
            default:
                MainActivity.runVpnButtonPressFeedback((CardView) this.target);
                return;
        }
    }
}
