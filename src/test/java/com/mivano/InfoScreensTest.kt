/*
 * Robolectric tests of InfoActivity and the PrivacyPolicyActivity it opens, inside a
 * ScreenTestHost. Contact buttons are checked through the intents they start, so no other app
 * runs. Logout is traced from the click through the STOP service intent to the unbound device,
 * cleared preferences and a new task on the activation screen.
 */
package com.mivano

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.mivano.stubs.vpn.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The info screen and the privacy policy screen it opens, launched through the app's component. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class InfoScreensTest {
    private lateinit var host: ScreenTestHost

    @Before
    fun setUp() {
        host = ScreenTestHost()
    }

    @After
    fun tearDown() {
        host.close()
    }

    private fun launchInfo(): InfoActivity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()

    private fun InfoActivity.click(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun infoShowsAppVersionAndBackReturns() {
        val info = launchInfo()

        // Only the version substring is checked, so the label's wording around it can change.
        assertTrue(info.requireViewById<TextView>(R.id.tvAppVersion).text.contains("1.1.191"))
        info.click(R.id.btnBackVpn)
        assertTrue(info.isFinishing)
    }

    @Test
    fun telegramAndEmailOpenTheirIntents() {
        // An installed app that handles the tg scheme makes the in-app link resolve, so the screen
        // picks the tg intent.
        host.installApp("org.telegram.messenger", "Telegram", handles = "tg")
        val info = launchInfo()

        info.click(R.id.btnTelegram)
        val chat = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, chat.action)
        assertEquals("tg://resolve?domain=example_channel", chat.dataString)

        info.click(R.id.btnEmail)
        // Email goes through a chooser, and the SENDTO intent sits inside it as EXTRA_INTENT.
        val chooser = shadowOf(info).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.dataString)
    }

    @Test
    fun telegramWithoutClientOpensWebLink() {
        val info = launchInfo()

        info.click(R.id.btnTelegram)

        // With nothing handling tg, the screen falls back to the https web link.
        assertEquals("https://t.me/example_channel", shadowOf(info).nextStartedActivity.dataString)
    }

    @Test
    fun privacyOpensPolicyPageAndBackReturns() {
        val info = launchInfo()
        info.click(R.id.btnPrivacy)
        val started = shadowOf(info).nextStartedActivity
        assertEquals(PrivacyPolicyActivity::class.java.name, started.component?.className)

        // Built from the very intent InfoActivity started, so its extras are the ones the screen
        // passes.
        val privacy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, started).setup().get()

        val web = privacy.requireViewById<WebView>(R.id.webPrivacy)
        assertEquals("https://privacy-host.example/privacy-policy", shadowOf(web).lastLoadedUrl)
        privacy.requireViewById<View>(R.id.btnBack).performClick()
        assertTrue(privacy.isFinishing)
    }

    @Test
    fun logoutStopsVpnUnbindsDeviceClearsPrefsAndReturnsToActivation() {
        val uuid = host.activeUser()
        // The binding device id is bound on the backend first, so logout has a device to unbind.
        host.backend.bindDevice(uuid, host.prefs.getOrCreatePayApiBindingDeviceId())
        host.startTunnel()
        val info = launchInfo()

        info.click(R.id.btnLogout)
        host.waitUntil("logout") { info.isFinishing }
        // The STOP intent is delivered only by hand, and only after that does the engine stop.
        host.deliverServiceIntents()

        host.waitUntil("tunnel down") { !host.engineListening() }
        // Logout must unbind this device on the backend, clear userUuid, and start activation with
        // CLEAR_TASK so back does not return to the old screens.
        assertTrue(host.backend.devices(uuid).isEmpty())
        assertNull(host.prefs.userUuid)
        val next = shadowOf(info).nextStartedActivity
        assertEquals(ActivationActivity::class.java.name, next.component?.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }
}
