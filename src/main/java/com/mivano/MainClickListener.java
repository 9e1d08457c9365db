/*
 * Lets MainActivity attach one listener class to many views and banners. Each instance stores the
 * activity and an id, and onClick calls the matching static MainActivity handler with the activity
 * and the clicked view. The id is the only thing that tells instances apart, so each view must be
 * given the id of the action it should trigger.
 */
package com.mivano;

import android.view.View;

public final class MainClickListener implements View.OnClickListener {

    public final int id;

    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int id) {
        this.id = id;
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 5 are the screen's buttons and the subscription card. Ids 6 and 7, and every
        // other value, go to the three announcement-banner handlers.
        switch (this.id) {
            // The default branch takes every id outside 0 to 7, negatives included, so a mistyped
            // id behaves as an announcement-card click instead of failing.
            case 0:
                MainActivity.onInfoPageClick(this.activity, view);
                return;
            case 1:
                MainActivity.onVpnButtonClick(this.activity, view);
                return;
            case 2:
                MainActivity.onSubscriptionCardClick(this.activity, view);
                return;
            case 3:
                MainActivity.onChangeIpClick(this.activity, view);
                return;
            case 4:
                MainActivity.onShareKeyClick(this.activity, view);
                return;
            case 5:
                MainActivity.onSelectAppsClick(this.activity, view);
                return;
            case 6:
                MainActivity.onAnnouncementDismissClick(this.activity, view);
                return;
            case 7:
                MainActivity.onAnnouncementOverlayClick(this.activity, view);
                return;
            default:
                MainActivity.onAnnouncementCardClick(this.activity, view);
                return;
        }
    }
}
