package com.mivano.data

import android.app.Application
import android.os.Looper
import com.mivano.di.AppModule
import com.mivano.stubs.backend.BackendStandIn
import com.mivano.stubs.keystore.InMemoryAndroidKeyStore
import com.mivano.ui.MainViewModel
import com.mivano.utils.PreferencesManager
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The repository as AppModule builds it, against the backend stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubscriptionRepositoryTest {

    private lateinit var backend: BackendStandIn
    private lateinit var prefs: PreferencesManager
    private lateinit var repository: SubscriptionRepository

    @Before
    fun setUp() {
        InMemoryAndroidKeyStore.install()
        backend = BackendStandIn()
        prefs = AppModule.providePreferencesManager(RuntimeEnvironment.getApplication())
        prefs.clear()
        // The app reaches the stand-in only through its API mirror list.
        prefs.mergeApiMirrorsFromServer(listOf(backend.baseUrl()))
        // As the stand-in's broadcast says: no direct pay route (no wait for a non-VPN network).
        prefs.paymentWebRequiresDirect = false
        repository = AppModule.provideSubscriptionRepository(AppModule.provideApiService(), prefs)
    }

    @After
    fun tearDown() {
        backend.close()
    }

    private fun activeUser(): String {
        val uuid = backend.addUser("user@mail.test")
        backend.activateSubscription(uuid, "month", 30)
        prefs.userUuid = uuid
        return uuid
    }

    @Test
    fun configOfActiveUserIsFetchedAndStored() {
        val uuid = activeUser()
        // Read before the fetch, so the host in the returned link can be compared with it.
        val host = backend.currentEndpointHost(uuid)

        val body = runBlocking { repository.getConfig(uuid, "xhttp") }

        assertTrue(body.startsWith("vless://$uuid@$host:"))
        assertEquals(body, prefs.materializeActiveVpnConfigBodyForCurrentLane())
        assertEquals(host, prefs.lastProfileAddressHost)
        assertEquals(3, prefs.vpnEndpointsCached().size)
    }

    @Test
    fun subscriptionIsStoredAndReadBackByTheViewModel() {
        val uuid = activeUser()
        val viewModel = MainViewModel(repository, prefs)

        viewModel.loadSubscription()
        // Gives the load at most 10 s of real time.
        val deadline = System.currentTimeMillis() + 10_000
        // The view model's coroutine runs on the main looper and resumes there after each call.
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while ((prefs.subscription == null || viewModel.isLoading.value) && System.currentTimeMillis() < deadline)

        val stored = prefs.subscription!!
        assertEquals(uuid, stored.userUuid)
        assertTrue(stored.isEffectivelyActive())
        assertEquals(stored, viewModel.subscription.value)
    }

    @Test
    fun firstMirrorDownFailsOverToTheSecond() {
        val uuid = activeUser()
        // Binds a free loopback port and closes it again at once, so the first mirror points at a
        // port where nothing should be listening.
        val dead = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { "http://127.0.0.1:${it.localPort}/" }
        prefs.mergeApiMirrorsFromServer(listOf(dead, backend.baseUrl()))

        val sub = runBlocking { repository.getSubscription(uuid) }

        assertEquals(uuid, sub.userUuid)
        assertEquals(1, prefs.apiActiveMirrorIndex)
        assertEquals(backend.baseUrl(), ApiUrlState.currentBase)
    }
}
