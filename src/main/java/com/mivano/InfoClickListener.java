/*
 * Routes clicks on InfoActivity's views to one of six static handlers, chosen by an id fixed when
 * the listener is built. The stored activity and the clicked view are handed on unchanged.
 */
package com.mivano;

import android.view.View;

public final class InfoClickListener implements View.OnClickListener {

    public final int id;

    public final InfoActivity activity;

    public InfoClickListener(InfoActivity infoActivity, int id) {
        this.id = id;
        this.activity = infoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 4 each name one handler. Any other id, for example 5 or -1, runs the logout
        // handler, so the id passed in must match the intended action.
        switch (this.id) {
            case 0:
                InfoActivity.onBackClick(this.activity, view);
                return;
            case 1:
                InfoActivity.openTelegramChat(this.activity, view);
                return;
            case 2:
                InfoActivity.sendSupportEmail(this.activity, view);
                return;
            case 3:
                InfoActivity.openPrivacyPolicy(this.activity, view);
                return;
            case 4:
                InfoActivity.openPaymentPage(this.activity, view);
                return;
            default:
                InfoActivity.onLogoutClick(this.activity, view);
                return;
        }
    }
}
