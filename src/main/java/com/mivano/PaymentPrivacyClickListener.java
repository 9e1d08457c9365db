/*
 * One click-listener class serving two screens: id 0 runs PaymentWebViewActivity's navigation
 * handler and any other id PrivacyPolicyActivity's back handler, with the stored activity cast to
 * match, which throws ClassCastException if they disagree.
 */
package com.mivano;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public final class PaymentPrivacyClickListener implements View.OnClickListener {

    public final int id;

    public final AppCompatActivity activity;

    public PaymentPrivacyClickListener(AppCompatActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.id) {
            case 0:
                PaymentWebViewActivity.onNavigationClick((PaymentWebViewActivity) this.activity, view);
                return;
            default:
                PrivacyPolicyActivity.onBackClicked((PrivacyPolicyActivity) this.activity, view);
                return;
        }
    }
}
