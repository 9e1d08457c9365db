/*
 * Builds the payment page URL from the configured base URL and starts PaymentWebViewActivity with
 * it. The URL travels as a string in the EXTRA_PAYMENT_URL extra. Email and user UUID become query
 * parameters only when they are non-blank after trimming. A failure to start the activity is
 * reported with a toast instead of propagating to the caller.
 */
package com.mivano.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.mivano.PaymentWebViewActivity
import com.mivano.R

/**
 * Открывает страницу оплаты сайта в [PaymentWebViewActivity].
 */
object PaymentWebLauncher {

    /**
     * The receiving activity must read the URL under this same key.
     */
    const val EXTRA_PAYMENT_URL = "payment_url"

    fun open(
        context: Context,
        email: String?,
        userUuid: String? = null,
    ) {
        val appContext = context.applicationContext
        val prefs = PreferencesManager(appContext)
        if (!PaymentWebBypassConfig.paymentBypassSupportedByApk()) {
            Toast.makeText(
                appContext,
                R.string.payment_bypass_update_required,
                Toast.LENGTH_LONG
            ).show()
            return
        }
        // Always evaluates to "monthly".
        val effectivePlan = "monthly".trim().ifEmpty { "monthly" }
        val base = PaymentWebBypassConfig.resolvePaymentWebBaseUrl(prefs)
        val paymentUrl = Uri.parse("$base/app/pay").buildUpon()
            .appendQueryParameter("plan", effectivePlan)
            .apply {
                email?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    appendQueryParameter("email", it)
                }
                userUuid?.trim()?.takeIf { it.isNotEmpty() }?.let {
                    appendQueryParameter("user_uuid", it)
                }
            }
            .build()
        val intent = Intent(context, PaymentWebViewActivity::class.java)
            .putExtra(EXTRA_PAYMENT_URL, paymentUrl.toString())
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK,
        // otherwise Android throws.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val toastContext = if (context is Activity) context else appContext
        // Catches any exception, such as ActivityNotFoundException, and appends its message to the
        // toast text.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                toastContext,
                toastContext.getString(R.string.payment_failed) + " (${e.message})",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
