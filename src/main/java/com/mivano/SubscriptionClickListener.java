/*
 * Forwards clicks on SubscriptionActivity's toolbar and buttons to its static handlers. The id set
 * at construction chooses the handler, and the stored activity plus the clicked view are passed
 * through.
 */
package com.mivano;

import android.view.View;

public final class SubscriptionClickListener implements View.OnClickListener {

    public final int id;

    public final SubscriptionActivity activity;

    public SubscriptionClickListener(SubscriptionActivity subscriptionActivity, int id) {
        this.id = id;
        this.activity = subscriptionActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Ids 0 to 3 select navigation, web payment, guest payment and card management; every
        // other value, such as 4, runs the extend handler.
        switch (this.id) {
            case 0:
                SubscriptionActivity.onToolbarNavigate(this.activity, view);
                return;
            case 1:
                SubscriptionActivity.onPaymentWebClick(this.activity, view);
                return;
            case 2:
                SubscriptionActivity.onGuestPayClick(this.activity, view);
                return;
            case 3:
                SubscriptionActivity.onManageCardClick(this.activity, view);
                return;
            default:
                SubscriptionActivity.onExtendClick(this.activity, view);
                return;
        }
    }
}
