package com.mivano

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.mivano.stubs.backend.BackendStandIn
import com.mivano.stubs.keystore.InMemoryAndroidKeyStore
import com.mivano.utils.PreferencesManager
import com.mivano.vpn.MivanoVpnService
import com.mivano.vpn.VpnManager
import com.mivano.vpn.VpnStartResult
import com.mivano.vpn.core.libbox.CommandClientOptions
import java.net.InetAddress
import java.net.Socket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/**
 * What the screen tests share: the backend stand-in behind the app's API mirror list and payment
 * web base (settings), packages in the test's package manager, and the tunnel service driven as
 * the system would drive it.
 */
class ScreenTestHost {
    val app: Application = RuntimeEnvironment.getApplication().also { InMemoryAndroidKeyStore.install() }
    val backend = BackendStandIn()
    val prefs = PreferencesManager(app)
    /**
     * Stays null until the first VPN service intent is delivered, so `close` destroys a service
     * only if one was started.
     */
    private var service: ServiceController<MivanoVpnService>? = null
    /**
     * Start ids handed to `startCommand`, counted over the host's lifetime, so the service sees 1,
     * 2, 3 across separate delivery calls.
     */
    private var delivered = 0

    init {
        prefs.clear()
        // What the stand-in's broadcast hands out: its mirror, its payment base, no direct route.
        prefs.mergeApiMirrorsFromServer(listOf(backend.baseUrl()))
        prefs.paymentWebBaseUrl = backend.baseUrl()
        prefs.paymentWebRequiresDirect = false
        // The user has consented to the VPN before (no system dialog needed).
        ShadowVpnService.setPrepareResult(null)
    }

    /** A user the stand-in was told is active for [days] (none when 0), stored as this device's user. */
    fun activeUser(email: String = EMAIL, days: Int = 30): String {
        val uuid = backend.addUser(email)
        if (days > 0) backend.activateSubscription(uuid, "month", days)
        prefs.userUuid = uuid
        return uuid
    }

    /** Installs [packageName]; [handles] adds an activity for VIEW links of that scheme. */
    fun installApp(packageName: String, label: String, system: Boolean = false, handles: String? = null) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            name = label
            nonLocalizedLabel = label
            // Ored into the existing flags, so only the system bit is added.
            if (system) flags = flags or ApplicationInfo.FLAG_SYSTEM
        }
        pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        if (handles != null) {
            // The activity class name is made up; it only has to exist so the intent filter has an
            // activity to attach to.
            val component = ComponentName(packageName, "$packageName.MainActivity")
            pm.addActivityIfNotPresent(component)
            pm.addIntentFilterForActivity(
                component,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addDataScheme(handles)
                },
            )
        }
    }

    /** Runs the main looper until [check] holds, letting background work finish meanwhile. */
    fun waitUntil(what: String, check: () -> Boolean) {
        // At most 400 rounds: the looper clock moves up to 80 s, and the real wait is about 8 s of
        // sleeps plus the checks.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (check()) return
            // `idleFor` only advances the looper's clock, so this real sleep is what gives
            // background threads time to answer.
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Runs the main looper for a few seconds while background calls, if any, answer. */
    fun settle() {
        // 20 rounds move the looper clock 5 s but take only about half a second of real time.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(25)
        }
    }

    /** Actions of the VPN service intents the app started and the service has not had yet. */
    fun serviceActions(): List<String?> =
        shadowOf(app).allStartedServices.filter { it.component?.className == MivanoVpnService::class.java.name }.map { it.action }

    /** Hands the VPN service intents the app started to the one service instance. */
    fun deliverServiceIntents(): Int {
        var n = 0
        while (true) {
            // Pops the queue until it is empty; intents for other services are taken off and
            // dropped too.
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != MivanoVpnService::class.java.name) continue
            // The first service intent both builds and creates the service; later ones reuse the
            // same controller.
            val c = service ?: Robolectric.buildService(MivanoVpnService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++delivered)
            n++
        }
        return n
    }

    /** Brings the tunnel up with a loopback profile, as the main screen's connect would. */
    fun startTunnel() {
        val manager = VpnManager(app)
        assertTrue(manager.loadConfig(LINK))
        assertEquals(VpnStartResult.Success, manager.startVpn())
        assertEquals(1, deliverServiceIntents())
        // Waits for both the manager's connected state and a listener on the engine's command
        // port.
        waitUntil("tunnel up") { manager.isConnected.value && engineListening() }
    }

    /**
     * True only when a loopback connection to the command client's port succeeds; any exception
     * counts as not listening.
     */
    fun engineListening(): Boolean =
        runCatching { Socket(InetAddress.getLoopbackAddress(), CommandClientOptions().port).close() }.isSuccess

    fun close() {
        service?.destroy()
        backend.close()
    }

    companion object {
        const val EMAIL = "user@mail.test"

        /** A profile whose server is the loopback address, so nothing outside is dialled. */
        const val LINK = "vless://11111111-2222-3333-4444-555555555555@127.0.0.1:443?security=tls&sni=example.org&type=tcp"
    }
}
