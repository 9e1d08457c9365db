/*
 * Robolectric tests that run the VPN path from VpnManager or the quick settings tile through
 * MivanoVpnService to the engine and back. Starting the tunnel only queues a service intent.
 * deliverStartedService then hands every queued intent to one ServiceController, and waitUntil
 * advances the main looper while the engine's own threads work in real time. Results are read from
 * the recorded VPN_STATUS broadcasts, the vpnActiveFlag preference, the tunnel notification, and
 * whether anything accepts connections on the engine's command port. setUp runs before each test,
 * and tearDown destroys the service if a test created one.
 */
package com.mivano.vpn

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.service.quicksettings.Tile
import com.mivano.data.models.Subscription
import com.mivano.stubs.keystore.InMemoryAndroidKeyStore
import com.mivano.utils.Constants
import com.mivano.utils.PreferencesManager
import com.mivano.vpn.core.libbox.CommandClientOptions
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import com.mivano.stubs.vpn.ShadowVpnServiceBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnServiceBuilder::class])
class VpnTunnelTest {
    private lateinit var app: Application
    /**
     * Created lazily by the first delivered intent and reused afterwards, so a later stop intent
     * reaches the same service instance that started the tunnel. It stays null in tests that never
     * start the service.
     */
    private var controller: ServiceController<MivanoVpnService>? = null

    @Before
    fun setUp() {
        InMemoryAndroidKeyStore.install()
        app = RuntimeEnvironment.getApplication()
        // The user has consented to the VPN before (no system dialog needed).
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun tearDown() {
        // Only a test that delivered a service intent has a controller to destroy; the others skip
        // this.
        controller?.destroy()
    }

    /** Hands the VPN service intents the app started (start or stop) to the one service instance. */
    private fun deliverStartedService() {
        // Counts the intents handed on and doubles as the start id, so the first delivered intent
        // gets startId 1 and the next gets 2.
        var delivered = 0
        while (true) {
            // nextStartedService removes the intent from Robolectric's queue, so the loop ends
            // once the queue is drained.
            val intent = shadowOf(app).nextStartedService ?: break
            // Intents for other services are still taken off the queue, but they are dropped here.
            if (intent.component?.className != MivanoVpnService::class.java.name) continue
            // The first VPN intent builds and creates the service. Every later intent goes to that
            // same instance through withIntent.
            val c = controller ?: Robolectric.buildService(MivanoVpnService::class.java, intent).create().also { controller = it }
            c.withIntent(intent).startCommand(0, ++delivered)
        }
        // Calling this with no VPN intent queued fails the test, so it must follow an action that
        // starts the service.
        assertTrue("no VPN service intent", delivered > 0)
    }

    private fun waitUntil(what: String, check: () -> Boolean) {
        // Up to 100 rounds, each advancing Robolectric's clock by 200 ms (20 s in all) and then
        // sleeping 50 ms of real time (about 5 s in all). idleFor runs the main-looper tasks due
        // in that window. The sleep lets the engine's background threads, which do not follow the
        // Robolectric clock, make progress.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (check()) return
            Thread.sleep(50)
        }
        // The message lists the source of every status broadcast so far, which shows how far the
        // service got.
        throw AssertionError("timed out waiting for $what; status=" + statusBroadcasts().map { it.getStringExtra("source") })
    }

    /** A start or stop intent for the VPN service that [deliverStartedService] has not handed on yet. */
    private fun tunnelIntentPending() =
        shadowOf(app).allStartedServices.any { it.component?.className == MivanoVpnService::class.java.name }

    /**
     * Robolectric keeps every broadcast sent during the test in order, so first, last and single
     * below pick by sending order.
     */
    private fun statusBroadcasts() =
        shadowOf(app).broadcastIntents.filter { it.action == "com.mivano.vpn.VPN_STATUS" }

    /** The subscription the main screen last stored, ending at [expiresAtMs]. */
    private fun storeSubscription(expiresAtMs: Long) {
        // The tile tests vary only the expiry: one day ahead, or one second in the past.
        PreferencesManager(app).subscription = Subscription("u-1", "month", Date(expiresAtMs), 0, false, false)
    }

    /**
     * A TCP connect to the loopback command port succeeds only while something listens there. A
     * refused connection makes runCatching fail, which gives false.
     */
    private fun engineListening(): Boolean =
        runCatching { Socket(InetAddress.getLoopbackAddress(), CommandClientOptions().port).close() }.isSuccess

    private fun connect(manager: VpnManager) {
        // loadConfig must accept the link before startVpn can return Success. startVpn only queues
        // the service intent, which deliverStartedService then runs.
        assertTrue(manager.loadConfig(LINK))
        assertEquals(VpnStartResult.Success, manager.startVpn())
        deliverStartedService()
        waitUntil("connected") { manager.isConnected.value }
    }

    @Test
    fun storedProfileConnects() {
        val manager = VpnManager(app)
        connect(manager)

        assertTrue(engineListening())
        // After a successful start, the newest broadcast must be the connected one whose source is
        // openTun_success.
        val status = statusBroadcasts().last()
        assertTrue(status.getBooleanExtra("connected", false))
        assertEquals("openTun_success", status.getStringExtra("source"))
        // The status broadcast is limited to the app's own package.
        assertEquals(app.packageName, status.`package`)
        assertTrue(PreferencesManager(app).vpnActiveFlag)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(shadowOf(nm).getNotification(Constants.VPN_TUN_NOTIFICATION_ID))
    }

    @Test
    fun notificationDisconnectStopsTunnel() {
        connect(VpnManager(app))
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The test relies on the first action of the tunnel notification being the disconnect
        // action.
        val action = shadowOf(nm).getNotification(Constants.VPN_TUN_NOTIFICATION_ID).actions.first()

        // Sending the action and idling the looper must lead to a new service intent.
        // deliverStartedService asserts at least one was queued.
        action.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        deliverStartedService()

        waitUntil("engine closed") { !engineListening() }
        // A broadcast missing the connected extra reads as true here, so only an explicit
        // disconnect matches.
        assertEquals("notification_disconnect", statusBroadcasts().first { !it.getBooleanExtra("connected", true) }.getStringExtra("source"))
        assertNull(shadowOf(nm).getNotification(Constants.VPN_TUN_NOTIFICATION_ID))
    }

    @Test
    fun noStoredProfileGivesNoConfig() {
        assertEquals(VpnStartResult.NoConfig, VpnManager(app).startVpn())
        // Without a stored profile, nothing is queued for any service.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun profileRefusedByEngineEndsDisconnected() {
        val manager = VpnManager(app)
        // This config has no outbound tagged proxy, so the engine refuses it when the service asks
        // for a new engine instance. The service then reports core_start_failed.
        assertTrue(manager.loadConfig("""{"outbounds":[{"type":"direct","tag":"direct"}]}"""))
        assertEquals(VpnStartResult.Success, manager.startVpn())
        deliverStartedService()

        waitUntil("stop broadcast") { statusBroadcasts().isNotEmpty() }
        // single() also proves that no connected broadcast came before the failure.
        val status = statusBroadcasts().single()
        assertFalse(status.getBooleanExtra("connected", true))
        assertEquals("core_start_failed", status.getStringExtra("source"))
        waitUntil("engine closed") { !engineListening() }
        // isConnecting must fall back to false before isConnected is checked, so the start attempt
        // has ended.
        waitUntil("start ended") { !manager.isConnecting.value }
        assertFalse(manager.isConnected.value)
        assertFalse(PreferencesManager(app).vpnActiveFlag)
    }

    @Test
    fun tileClickTogglesTunnel() {
        assertTrue(VpnManager(app).loadConfig(LINK))
        // 86_400_000 ms is one day, so the subscription is still running.
        storeSubscription(System.currentTimeMillis() + 86_400_000L)
        val tile = Robolectric.buildService(VpnQuickSettingsTileService::class.java).create().get()
        tile.onStartListening()
        // onStartListening must show the tunnel as off before any click.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        // The click does not queue the start intent before onClick returns, so the test waits for
        // it before delivering.
        waitUntil("start sent") { tunnelIntentPending() }
        deliverStartedService()
        // Both the preference flag and a listening engine are required; either one alone is not
        // taken as the tunnel being up.
        waitUntil("tunnel up") { PreferencesManager(app).vpnActiveFlag && engineListening() }
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)

        tile.onClick()
        waitUntil("stop sent") { tunnelIntentPending() }
        deliverStartedService()
        // The tile state is polled together with the engine, because the tile turns inactive only
        // after the stop has taken effect.
        waitUntil("engine closed") { !engineListening() && tile.qsTile.state == Tile.STATE_INACTIVE }
        assertFalse(statusBroadcasts().last().getBooleanExtra("connected", true))
        assertFalse(PreferencesManager(app).vpnActiveFlag)
    }

    @Test
    fun tileDoesNotConnectWithAnExpiredSubscription() {
        assertTrue(VpnManager(app).loadConfig(LINK))
        storeSubscription(System.currentTimeMillis() - 1_000L)
        val tile = Robolectric.buildService(VpnQuickSettingsTileService::class.java).create().get()
        tile.onStartListening()

        tile.onClick()
        // Waits until no live thread is named qs-tile-click, so the click's work has finished
        // before the test checks that nothing was queued.
        waitUntil("click handled") { Thread.getAllStackTraces().keys.none { it.name == "qs-tile-click" } }

        // An expired subscription must leave no start intent for the VPN service.
        assertFalse(tunnelIntentPending())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun packageReplacedEndsRunningVpnProcess() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        // A running process named after the package with the :vpn suffix, given pid 4242.
        val vpnProc = android.app.ActivityManager.RunningAppProcessInfo(app.packageName + ":vpn", 4242, null)
        shadowOf(am).setProcesses(listOf(vpnProc))

        // ACTION_MY_PACKAGE_REPLACED is sent only to the app's own package, and idling the looper
        // runs its receivers.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        // ShadowProcess records the pids passed to Process.killProcess, so this checks that the
        // :vpn process was ended.
        assertTrue(ShadowProcess.wasKilled(4242))
    }

    private companion object {
        /** A profile whose server is the loopback address, so nothing outside is dialled. */
        const val LINK = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=tls&sni=example.org&type=tcp"
    }
}
