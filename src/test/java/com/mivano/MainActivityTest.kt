/*
 * Robolectric tests of MainActivity with a user activated against BackendStandIn, whose
 * subscription length, endpoint host, announcements and updates each test sets. Service intents
 * are queued and delivered only by host.deliverServiceIntents, so every wait that needs the tunnel
 * up or down delivers them inside its check. The tests cover connect and disconnect (with and
 * without the VPN consent dialog), refusals, IP rotation, the subscription countdown and reminder,
 * the banner, recovery after a failed internet check, mode switching and the buttons that open
 * other screens.
 */
package com.mivano

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.net.VpnService
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.mivano.notifications.SubscriptionExpiryReminderReceiver
import com.mivano.stubs.vpn.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen launched through the app's Hilt component, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class MainActivityTest {

    private lateinit var host: ScreenTestHost
    /**
     * Getters, because host exists only after setUp has run.
     */
    private val app get() = host.app
    private val backend get() = host.backend
    private val prefs get() = host.prefs
    /**
     * Kept so tearDown can run the activity lifecycle down before the host closes.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        host = ScreenTestHost()
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        host.close()
    }

    /** An activated user whose subscription the stand-in was told about (none when [days] is 0). */
    private fun user(days: Int = 30): String {
        // Registers the subscription on the backend, and days 0 means none.
        val uuid = host.activeUser(days = days)
        // The activation is stored with the current time, so the screen starts as an activated
        // user.
        assertTrue(prefs.saveActivationSync(uuid, System.currentTimeMillis()))
        // The server's country is known, so the screen never looks it up outside.
        prefs.lastServerCountry = "Нидерланды"
        // Together with the country, this stored IP means no outside lookup is needed.
        prefs.lastServerIpForCountry = backend.currentEndpointHost(uuid)
        return uuid
    }

    private fun launch(): MainActivity {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup().also { activity = it }
        // Until currentSubscription is loaded, clicks act on missing data, so launch waits for it.
        waitUntil("subscription loaded") { c.get().currentSubscription != null }
        return c.get()
    }

    private fun waitUntil(what: String, check: () -> Boolean) = host.waitUntil(what, check)

    /** Taps the VPN button; with [consent] the system asks for VPN consent first and the user allows it. */
    private fun connect(main: MainActivity, consent: Boolean = false) {
        // A non-null prepare result makes VpnService.prepare demand consent, so the button opens
        // the consent activity.
        if (consent) ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        main.binding.vpnButton.performClick()
        if (consent) {
            waitUntil("consent asked") { shadowOf(main).peekNextStartedActivityForResult() != null }
            // Cleared before the OK result, so the prepare that follows the approval passes.
            ShadowVpnService.setPrepareResult(null)
            shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        }
        waitUntil("tunnel up") {
            // Delivering inside the check lets intents queued after the click reach the service,
            // until isConnected turns true.
            host.deliverServiceIntents()
            main.vpnManager.isConnected.value
        }
    }

    private fun latestDialog(): AlertDialog? = ShadowDialog.getLatestDialog() as? AlertDialog

    private fun message(dialog: Dialog): String =
        dialog.findViewById<TextView>(android.R.id.message)?.text.toString()

    @Test
    fun vpnButtonConnectsAndDisconnects() {
        val uuid = user()
        val main = launch()

        connect(main, consent = true)
        waitUntil("status shown") { main.binding.statusText.text == "Подключено" }
        // The IP line must show the host the backend currently assigns to this user.
        assertEquals("IP: ${backend.currentEndpointHost(uuid)}", main.binding.serverIpText.text.toString())
        assertTrue(prefs.vpnActiveFlag)

        // A second click on a running tunnel disconnects it and clears vpnActiveFlag.
        main.binding.vpnButton.performClick()
        waitUntil("tunnel down") {
            host.deliverServiceIntents()
            main.binding.statusText.text == "Отключено"
        }
        assertFalse(prefs.vpnActiveFlag)
    }

    @Test
    fun expiredSubscriptionShowsDialogInsteadOfConnecting() {
        user(days = 0)
        val main = launch()

        main.binding.vpnButton.performClick()
        waitUntil("expired dialog") { latestDialog()?.isShowing == true }

        assertEquals("Продлите подписку, чтобы подключиться к VPN.", message(latestDialog()!!))
        // No service may start, and the pending-connect flag must fall back to false.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(main.vpnUiConnectPending.value)
    }

    @Test
    fun profileRefusedByTheBackendDoesNotConnectTheStoredOne() {
        val uuid = user()
        val main = launch()
        // A profile from an earlier connection is stored; then the subscription ends on the server.
        prefs.vpnConfig = ScreenTestHost.LINK
        // Minus 31 days ends the subscription on the server while the stored profile stays.
        backend.activateSubscription(uuid, "month", -31)

        main.binding.vpnButton.performClick()
        waitUntil("refusal shown") { ShadowToast.getTextOfLatestToast() == "403 Доступ запрещен." }

        // No service action means the stored profile was not used after the backend refused.
        assertEquals(emptyList<String?>(), host.serviceActions())
        assertFalse(main.vpnUiConnectPending.value)
        // A refusal must not log the user out.
        assertEquals(uuid, prefs.userUuid)
    }

    @Test
    fun changeIpRotatesTheEndpoint() {
        val uuid = user()
        val before = backend.currentEndpointHost(uuid)
        val main = launch()

        main.binding.btnChangeIp.performClick()
        waitUntil("new server line") { main.binding.serverIpText.text.toString() == "IP: ${backend.currentEndpointHost(uuid)}" }

        // The backend must really have moved the endpoint, and the button must be usable again.
        assertTrue(before != backend.currentEndpointHost(uuid))
        assertEquals("IP-адрес изменён", ShadowToast.getTextOfLatestToast())
        assertTrue(main.binding.btnChangeIp.isEnabled)
    }

    @Test
    fun changeIpRefusedByTheBackendShowsTheError() {
        // Days 0 makes the backend refuse the rotation.
        val uuid = user(days = 0)
        val main = launch()

        main.binding.btnChangeIp.performClick()
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast()?.startsWith("Не удалось сменить IP: ") == true }

        assertTrue(main.binding.btnChangeIp.isEnabled)
        assertEquals(uuid, prefs.userUuid)
    }

    @Test
    fun subscriptionCardCountsDownTheStandInsSubscription() {
        user(days = 30)
        val main = launch()

        // A 30-day subscription read just after the start shows 29 days and 23:59 and some seconds
        // left.
        waitUntil("countdown") { main.binding.subscriptionCard.tvDaysLeft.text.startsWith("Осталось дней: 29, 23:59:") }
        assertEquals("month", main.binding.subscriptionCard.tvPlan.text.toString())
        assertTrue(main.binding.subscriptionCard.tvExpiryDate.text.startsWith("Действует до: "))
    }

    @Test
    fun announcementBannerShowsAndDismisses() {
        user()
        backend.announce("news-1", "Плановые работы ночью")
        val main = launch()

        waitUntil("banner") { main.binding.announcementOverlay.visibility == View.VISIBLE }
        assertEquals("Плановые работы ночью", main.binding.announcementText.text.toString())

        main.binding.announcementDismiss.performClick()
        waitUntil("banner closed") { main.binding.announcementOverlay.visibility == View.GONE }
        // The dismissed id is stored, so the same announcement is not shown again.
        assertEquals("news-1", prefs.lastDismissedAnnouncementId)
    }

    @Test
    fun failedInternetCheckOffersRetryAndAnotherServer() {
        val uuid = user()
        val main = launch()
        // Without consent, prepare returns null by default and the tunnel starts at once.
        connect(main)
        // No network of the tunnel exists on the host, so the check through it fails.
        waitUntil("failure dialog") { latestDialog()?.isShowing == true }
        val first = latestDialog()!!
        assertEquals("Нет доступа к интернету", main.binding.internetCheckText.text.toString())

        // The negative button retries the check, and the retry fails again with a new dialog
        // object.
        first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil("retry failed again") { latestDialog() !== first && latestDialog()?.isShowing == true }
        val before = backend.currentEndpointHost(uuid)
        // The positive button asks for another server, which the backend rotation and one
        // auto-recovery rotate confirm.
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("rotated") { backend.currentEndpointHost(uuid) != before && main.autoInternetRecoveryRotates == 1 }

        // The stored profile must carry the new host between "@" and ":", and
        // lastProfileAddressHost must match it.
        assertTrue(prefs.vpnConfig!!.contains("@${backend.currentEndpointHost(uuid)}:"))
        assertEquals(backend.currentEndpointHost(uuid), prefs.lastProfileAddressHost)
    }

    @Test
    fun newerVersionShowsTheUpdateDialog() {
        user()
        backend.publishUpdate(200, "https://downloads.example/app.apk")
        launch()

        // Build 200 must appear in the update dialog's message.
        waitUntil("update dialog") { latestDialog()?.let { message(it).contains("сборка 200") } == true }
    }

    @Test
    fun modeToggleSwitchesBetweenAllAndSelectedApps() {
        user()
        prefs.selectedApps = setOf("org.example.browser")
        val main = launch()
        connect(main)
        // The number of connected broadcasts before the toggle, so a restart shows up as a higher
        // count.
        val starts = statusStarts()

        main.binding.modeToggle.performClick()
        assertEquals("selected", prefs.vpnMode)
        assertEquals("Выбранные приложения", main.binding.modeValue.text.toString())
        // The running tunnel is restarted with the new mode.
        waitUntil("reconnected") {
            host.deliverServiceIntents()
            // Both a new connected broadcast and a connected state are needed, since the old
            // tunnel was connected too.
            statusStarts() > starts && main.vpnManager.isConnected.value
        }

        main.binding.modeToggle.performClick()
        assertEquals("all", prefs.vpnMode)
        assertEquals("Весь трафик", main.binding.modeValue.text.toString())

        // The app selection screen saves two apps (mode "selected"); this screen comes back.
        activity!!.pause()
        // Written while paused, so only the read on resume can bring the new mode to the toggle.
        assertTrue(prefs.saveVpnSelectionSync("selected", setOf("org.example.browser", "org.example.mail")))
        activity!!.resume()
        assertTrue(main.binding.modeToggle.isChecked)
        assertEquals("Выбранные приложения", main.binding.modeValue.text.toString())
    }

    /**
     * Counts VPN_STATUS broadcasts whose connected extra is true, with false as the default when
     * it is missing.
     */
    private fun statusStarts() =
        shadowOf(app).broadcastIntents.count { it.action == "com.mivano.vpn.VPN_STATUS" && it.getBooleanExtra("connected", false) }

    @Test
    fun infoAppSelectionAndSubscriptionButtonsOpenTheirScreens() {
        user()
        val main = launch()
        // Each click is read straight away through nextStartedActivity, so the order of the list
        // matches the order of the expected screens.
        val opened = listOf(main.binding.btnInfoPage, main.binding.btnSelectApps, main.binding.subscriptionCard.root).map {
            it.performClick()
            shadowOf(main).nextStartedActivity.component?.className
        }

        assertEquals(
            listOf(InfoActivity::class.java.name, AppsSelectionActivity::class.java.name, SubscriptionActivity::class.java.name),
            opened,
        )
    }

    @Test
    fun shareKeyDialogShowsTheKey() {
        val uuid = user()
        val main = launch()

        main.binding.subscriptionCard.btnShareKey.performClick()
        val dialog = latestDialog()!!

        assertEquals(uuid, message(dialog))
        // The QR view must hold a drawable, so a code was rendered from the key.
        assertNotNull(dialog.findViewById<android.widget.ImageView>(R.id.ivShareKeyQr)!!.drawable)
    }

    @Test
    fun subscriptionNearItsEndSetsTheReminderThatPostsTheNotification() {
        user(days = 2)
        launch()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Three days before the end has passed; one day before is ahead.
        val reminder = shadowOf(alarms.single().operation).savedIntent
        assertEquals(1, reminder.getIntExtra(SubscriptionExpiryReminderReceiver.EXTRA_DAYS_LEFT, 0))

        // The receiver is called directly with the alarm's intent, standing in for the alarm
        // firing.
        SubscriptionExpiryReminderReceiver().onReceive(app, reminder)

        val nm = app.getSystemService(NotificationManager::class.java)
        val notification = shadowOf(nm).getNotification(2101)
        assertEquals("Подписка заканчивается завтра, продлите подписку.", shadowOf(notification).contentText)
    }
}
