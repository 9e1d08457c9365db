package com.mivano

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mivano.data.models.Subscription
import com.mivano.utils.PaymentWebLauncher
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The subscription screen and the payment screen it opens, for a user the backend stand-in was
 * told is active.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionScreensTest {
    private lateinit var host: ScreenTestHost
    private lateinit var uuid: String

    @Before
    fun setUp() {
        host = ScreenTestHost()
        uuid = host.activeUser()
    }

    @After
    fun tearDown() {
        // Wrapped so that an error while closing, for example after a test has already closed the
        // backend itself, does not replace the test's own result.
        runCatching { host.close() }
    }

    /** What the payment page does on the site: creates a payment and reads its invoice id. */
    private fun createPaymentOnPage(): String {
        // `Uri.encode` turns the "@" into "%40", so the query carries user%40mail.test.
        val conn = URL(host.backend.baseUrl() + "api/create-payment?plan=month&email=" + Uri.encode(ScreenTestHost.EMAIL))
            .openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        // Sends an empty JSON object as the POST body.
        conn.outputStream.use { it.write("{}".toByteArray()) }
        // Reads the whole reply; `getString` throws if it has no invoice_id.
        return JSONObject(conn.inputStream.bufferedReader().readText()).getString("invoice_id")
    }

    private fun launch(): SubscriptionActivity {
        val activity = Robolectric.buildActivity(SubscriptionActivity::class.java).setup().get()
        // "month" is the plan that `activeUser` activated, so seeing it means the server's answer
        // has reached the screen.
        host.waitUntil("server data") { activity.text(R.id.tvPlanDetail) == "month" }
        return activity
    }

    private fun SubscriptionActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun SubscriptionActivity.autoRenew() = requireViewById<CompoundButton>(R.id.switchAutoRenew)

    @Test
    fun showsPlanExpiryDaysLeftAndPayments() {
        createPaymentOnPage()
        val activity = launch()

        val expiry = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).format(Date(System.currentTimeMillis() + 30 * DAY_MS))
        assertEquals(expiry, activity.text(R.id.tvExpiryDateDetail))
        assertEquals("30", activity.text(R.id.tvDaysLeftDetail))
        val list = activity.requireViewById<RecyclerView>(R.id.paymentsRecyclerView)
        // One payment was created before launch, so exactly one row is expected.
        host.waitUntil("payments") { list.childCount == 1 }
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.tvNoPayments).visibility)
        val row = list.getChildAt(0)
        assertEquals("199 ₽", row.requireViewById<TextView>(R.id.tvPaymentAmount).text.toString())
        // The payment was created but never paid, so its status is still pending.
        assertEquals("pending", row.requireViewById<TextView>(R.id.tvPaymentStatus).text.toString())
    }

    @Test
    fun switchingAutoRenewOffCancelsItOnTheStandIn() {
        host.backend.enableAutoRenew(uuid)
        val activity = launch()
        assertTrue(activity.autoRenew().isChecked)

        activity.autoRenew().performClick()

        host.waitUntil("cancelled") { !host.backend.autoRenew(uuid) && ShadowToast.shownToastCount() > 0 }
        assertEquals("Автопродление отключено", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refreshSayingAutoRenewIsOffDoesNotCancelIt() {
        // An earlier session stored auto-renew on; the server now says it is off.
        val now = System.currentTimeMillis()
        host.prefs.subscription = Subscription(uuid, "old", Date(now + DAY_MS), 1, true, true, email = ScreenTestHost.EMAIL)

        val activity = launch()
        // Gives any follow-up calls time to run, so the toast count checked below covers them too.
        host.settle()

        assertFalse(activity.autoRenew().isChecked)
        // No toast means the screen made no cancel call just because the refreshed state differed
        // from the stored one.
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun failedCancelTurnsSwitchBackOn() {
        host.backend.enableAutoRenew(uuid)
        val activity = launch()
        host.backend.close()

        activity.autoRenew().performClick()

        host.waitUntil("error") { ShadowToast.shownToastCount() > 0 }
        assertEquals("Ошибка", ShadowToast.getTextOfLatestToast())
        // After the failure the switch is put back to its earlier checked state.
        assertTrue(activity.autoRenew().isChecked)
    }

    private fun payUrl(): String {
        val base = host.backend.baseUrl().trimEnd('/')
        return "$base/app/pay?plan=monthly&email=user%40mail.test&user_uuid=$uuid"
    }

    @Test
    fun extendOpensPaymentScreenWithTheUrlOnTheConfiguredBase() {
        val activity = launch()
        // No payment was created in this test, so the empty-list label is shown.
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.tvNoPayments).visibility)

        activity.requireViewById<View>(R.id.btnExtend).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PaymentWebViewActivity::class.java.name, started.component?.className)
        assertEquals(payUrl(), started.getStringExtra(PaymentWebLauncher.EXTRA_PAYMENT_URL))
    }

    @Test
    fun paymentScreenCapturesPaymentIdPollsStatusAndShowsUnpaidResult() {
        // Installs a package with a VIEW filter for the tinkoffbank scheme, so the bank link below
        // has an app to resolve to.
        host.installApp("ru.tinkoff.mb", "Bank", handles = "tinkoffbank")
        launch().requireViewById<View>(R.id.btnExtend).performClick()
        val intent = shadowOf(host.app).nextStartedActivity
        val controller: ActivityController<PaymentWebViewActivity> =
            Robolectric.buildActivity(PaymentWebViewActivity::class.java, intent).setup()
        val web = controller.get().requireViewById<WebView>(R.id.webView)
        // The payment screen must load exactly the URL the extend button passed in its extra.
        host.waitUntil("payment page") { shadowOf(web).lastLoadedUrl == payUrl() }

        // The page creates the payment, hands its id to the bridge, then opens the bank app.
        val paymentId = createPaymentOnPage()
        val bridge = shadowOf(web).getJavascriptInterface("VektorPayBridge") as PaymentWebViewActivity.PaymentJsBridge
        bridge.onPaymentId(paymentId)
        bridge.onUrl("tinkoffbank://pay?order=$paymentId")
        // Each check pops one started activity, and the wait lasts until one carries tinkoffbank
        // data.
        host.waitUntil("bank app") { shadowOf(host.app).nextStartedActivity?.dataString?.startsWith("tinkoffbank:") == true }
        // Back from the bank app: the result page of that payment loads and its status is polled.
        controller.pause().resume()

        host.waitUntil("result page") { shadowOf(web).lastLoadedUrl?.contains("/payment-result?InvoiceId=$paymentId") == true }
        // After waiting for 15 status queries and settling, the count is still 15, so the polling
        // has stopped there.
        host.waitUntil("15 polls") { host.backend.statusQueries(paymentId) == 15 }
        host.settle()
        assertEquals(15, host.backend.statusQueries(paymentId))
        assertTrue(shadowOf(web).lastLoadedUrl!!.contains("/payment-result?InvoiceId=$paymentId"))
    }

    private companion object {
        /**
         * Milliseconds in a day: 24 × 60 × 60 × 1000.
         */
        const val DAY_MS = 86_400_000L
    }
}
