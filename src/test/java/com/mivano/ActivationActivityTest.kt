/*
 * Robolectric tests of ActivationActivity, run inside a ScreenTestHost that supplies the app, its
 * preferences and a local backend that refuses unknown keys. launch builds the real launcher
 * intent or resolves a deep link through the package manager, so the manifest's routing is checked
 * too. Keys come from typing, QR scan results, links or an extra, and the tests check the toast,
 * the button state and what is stored.
 */
package com.mivano

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.google.zxing.client.android.Intents
import com.mivano.stubs.start.DeviceStart
import com.mivano.utils.PaymentWebLauncher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The activation screen launched through the app's Hilt component, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class ActivationActivityTest {

    /**
     * Created fresh for every test and closed afterwards, so backend and preference state never
     * leak between tests.
     */
    private lateinit var host: ScreenTestHost

    @Before
    fun setUp() {
        host = ScreenTestHost()
    }

    @After
    fun tearDown() {
        host.close()
    }

    /** Launches the manifest's launcher screen, or the one [link] opens as a VIEW intent. */
    private fun launch(link: String? = null, key: String? = null): ActivationActivity {
        val app = host.app
        val intent = if (link == null) DeviceStart.launcherIntent(app) else {
            // setPackage keeps resolution inside this app, and the resolved activity becomes the
            // explicit component, as the system would pick it.
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName).also {
                it.component = app.packageManager.resolveActivity(it, 0)!!.activityInfo.let { a ->
                    android.content.ComponentName(a.packageName, a.name)
                }
            }
        }
        // Fails at once if the manifest routes the launcher or the link to any other screen.
        assertEquals(ActivationActivity::class.java.name, intent.component?.className)
        key?.let { intent.putExtra(ActivationActivity.Extra.ACTIVATE_KEY, it) }
        return Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().get()
    }

    private fun Activity.view(id: Int): View = findViewById(id)!!

    private fun ActivationActivity.keyField() = findViewById<EditText>(R.id.masterKeyInput)!!

    @Test
    fun emptyKeyShowsTheScreensMessageAndSendsNothing() {
        val activity = launch()

        // Clicking with an empty field must give the screen's own message and never disable the
        // button.
        activity.view(R.id.activateButton).performClick()

        assertEquals("Введите мастер-ключ", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.view(R.id.activateButton).isEnabled)
    }

    @Test
    fun typedKeyIsRefusedByTheBackendAndTheButtonComesBack() {
        val activity = launch()
        // Spaces around the key exercise trimming before the request.
        activity.keyField().setText("  MK-1234  ")

        activity.view(R.id.activateButton).performClick()
        // The button is disabled while the request is in flight, which is checked before waiting.
        assertFalse(activity.view(R.id.activateButton).isEnabled)
        host.waitUntil("toast") { ShadowToast.shownToastCount() > 0 }

        // The toast carries the backend's refusal text, and afterwards the button and progress bar
        // return to idle.
        assertEquals("403 Доступ запрещен.", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.view(R.id.activateButton).isEnabled)
        assertFalse(activity.view(R.id.progressBar).isShown)
        assertFalse(host.prefs.isActivated)
    }

    @Test
    fun scanResultFillsTheKeyField() {
        val activity = launch()
        // Granting the camera first lets the scan start without a permission prompt.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)

        activity.view(R.id.btnScanQr).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(
            scan.intent,
            Activity.RESULT_OK,
            Intent().putExtra(Intents.Scan.RESULT, " MK-QR-77 "),
        )

        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        // The scanned value is trimmed before it fills the field.
        assertEquals("MK-QR-77", activity.keyField().text.toString())
    }

    @Test
    fun lumenLinkStartsActivationWithItsKey() {
        // A vpnlumen link with master_key both fills the field and starts activation, which the
        // refusal toast proves.
        val activity = launch("vpnlumen://activate?master_key=MK-LINK")

        assertEquals("MK-LINK", activity.keyField().text.toString())
        host.waitUntil("toast") { ShadowToast.shownToastCount() > 0 }
        assertEquals("403 Доступ запрещен.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun secureLinkOnlyFillsTheKeyField() {
        // A vpnsecure link with key only fills the field, with no request and no toast.
        val activity = launch("vpnsecure://activate?key=MK-FILL")

        assertEquals("MK-FILL", activity.keyField().text.toString())
        assertTrue(activity.view(R.id.activateButton).isEnabled)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun activatedUserGoesStraightToMainScreenEvenWithAnotherAppsKey() {
        // Stores an activation first, so the screen must skip activation entirely.
        assertTrue(host.prefs.saveActivationSync("3f1c2b7e-0000-4000-8000-00000000abcd", 1L))
        val activity = launch(key = "MK-FOREIGN")

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        // Lets background work finish, so a late write of the foreign key would show up in
        // userUuid.
        host.settle()
        assertEquals("3f1c2b7e-0000-4000-8000-00000000abcd", host.prefs.userUuid)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun extendSubscriptionOpensThePaymentPage() {
        val activity = launch()

        activity.view(R.id.btnExtendSubscription).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(PaymentWebViewActivity::class.java.name, started.component?.className)
        // Only the plan query is checked, leaving the payment host to the configuration.
        assertTrue(started.getStringExtra(PaymentWebLauncher.EXTRA_PAYMENT_URL)!!.contains("/app/pay?plan=monthly"))
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
