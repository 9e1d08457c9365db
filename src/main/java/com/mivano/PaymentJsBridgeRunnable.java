/*
 * Defers a string payload to PaymentWebViewActivity, where run dispatches it either as a payment
 * id or as a URL.
 */
package com.mivano;

public final class PaymentJsBridgeRunnable implements Runnable {

    public final int id;

    public final PaymentWebViewActivity activity;

    public final String payload;

    /**
     * Activity-first argument order sets id 0, so run dispatches the payload as a payment id.
     */
    public PaymentJsBridgeRunnable(PaymentWebViewActivity paymentWebViewActivity, String payload) {
        this.id = 0;
        this.activity = paymentWebViewActivity;
        this.payload = payload;
    }

    /**
     * String-first argument order sets id 1, so run dispatches the payload as a URL; swapping the
     * arguments changes the behaviour.
     */
    public PaymentJsBridgeRunnable(String payload, PaymentWebViewActivity paymentWebViewActivity) {
        this.id = 1;
        this.payload = payload;
        this.activity = paymentWebViewActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.id) {
            case 0:
                PaymentWebViewActivity.dispatchPaymentId(this.activity, this.payload);
                return;
            default:
                PaymentWebViewActivity.dispatchUrl(this.activity, this.payload);
                return;
        }
    }
}
