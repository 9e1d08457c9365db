/*
 * Robolectric tests that start the application as the manifest declares it, with preferences
 * seeded so the API mirror points at BackendStandIn. Events the app's remote client log sends are
 * read back from the backend's ingest list by polling. The tests cover Hilt wiring and the first
 * screen, recovery from preferences that cannot be decrypted, and crash reporting that chains onto
 * an earlier uncaught-exception handler.
 */
package com.mivano

import android.app.Application
import android.os.Looper
import com.google.gson.JsonObject
import com.mivano.stubs.backend.BackendStandIn
import com.mivano.stubs.start.DeviceStart
import com.mivano.utils.PreferencesManager
import dagger.hilt.internal.GeneratedComponentManager
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** The app started as the manifest declares it, against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AppStartTest {

    /**
     * JUnit makes a new instance per test, so every test gets its own backend, closed in tearDown.
     */
    private val backend = BackendStandIn()
    /**
     * Captured when the test instance is built, before any app start installs its own handler.
     */
    private val hostHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun tearDown() {
        // The app's crash logger chains onto the handler it found; later tests get the host's back.
        Thread.setDefaultUncaughtExceptionHandler(hostHandler)
        backend.close()
    }

    /** The device's settings before the start: API mirrors at the stand-in, remote log enabled. */
    private fun start(remoteLogAtBoot: Boolean = true): Application = DeviceStart.startApplication { app ->
        PreferencesManager(app).apply { clear() }.mergeApiMirrorsFromServer(listOf(backend.baseUrl()))
        // The marker file is created before the app starts, so the boot ping is sent.
        if (remoteLogAtBoot) enableRemoteLog(app)
    }

    private fun enableRemoteLog(app: Application) = File(app.filesDir, "remote_client_log.enable").createNewFile()

    /**
     * Polls the backend every 50 ms for up to 45 s and returns the first ingested event whose type
     * matches, failing with the type's name on timeout.
     */
    private fun awaitIngested(type: String): JsonObject {
        val deadline = System.currentTimeMillis() + 45_000
        while (true) {
            backend.ingestedEvents().firstOrNull { it.get("type")?.asString == type }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "no $type event reached the stand-in" }
            Thread.sleep(50)
        }
    }

    @Test
    fun startsFromTheManifestOnTheActivationScreenAndPingsTheBackend() {
        val app = start()

        assertTrue(app is VpnSecureApp)
        // The application must be the Hilt root whose component is the generated SingletonC.
        assertTrue((app as GeneratedComponentManager<*>).generatedComponent() is VpnSecureApp_HiltComponents.SingletonC)
        val intent = DeviceStart.launcherIntent(app)
        assertEquals(ActivationActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().get()
        // Runs work posted to the main looper, so the views have their final visibility before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        for (id in listOf(R.id.masterKeyInput, R.id.activateButton, R.id.btnScanQr, R.id.btnExtendSubscription)) {
            assertTrue(activity.findViewById<android.view.View>(id)!!.isShown)
        }
        assertNotNull(activity.repository)
        // The remote log must send a ping with the message "boot" once the app starts.
        assertEquals("boot", awaitIngested("client_log_ping").get("message").asString)
    }

    @Test
    fun settingsTheMasterKeyCannotReadAreWipedAndTheActivationScreenOpens() {
        val app = DeviceStart.startApplication { app ->
            // A keyset the master key cannot read, as after a restore; then a new process start.
            app.getSharedPreferences("vpn_secure_prefs", 0).edit()
                .putString("__androidx_security_crypto_encrypted_prefs_key_keyset__", "00").commit()
            // Resetting the cached static instance through reflection makes the next
            // PreferencesManager open the preferences again, as a fresh process would.
            PreferencesManager::class.java.getDeclaredField("sharedEncryptedPrefsInstance").apply { isAccessible = true }.set(null, null)
        }

        val activity = Robolectric.buildActivity(ActivationActivity::class.java, DeviceStart.launcherIntent(app)).setup().get()

        assertTrue(activity.findViewById<android.view.View>(R.id.activateButton)!!.isShown)
        // The unreadable store must have been wiped, leaving the user not activated instead of
        // crashing the start.
        assertFalse(PreferencesManager(app).isActivated)
    }

    @Test
    fun uncaughtExceptionReachesTheLogIngestAndTheEarlierHandlerStillRuns() {
        val earlier = AtomicReference<Throwable>()
        // Installed before the start, so the app's logger finds this handler and chains onto it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> earlier.set(e) }
        // Switched on after the start, so the crash is the only event sent.
        enableRemoteLog(start(remoteLogAtBoot = false))
        val crash = IllegalStateException("tunnel state lost")

        // join waits for the worker to die, so the handler chain has run before polling begins.
        Thread({ throw crash }, "crashing-worker").apply { start(); join() }

        val event = awaitIngested("uncaught")
        assertEquals("tunnel state lost", event.get("message").asString)
        assertEquals("crashing-worker", event.get("location").asString)
        // The same exception object must reach the earlier handler, so the chain forwards it and
        // does not swallow it.
        assertSame(crash, earlier.get())
    }
}
