/*
 * Drives the main VPN screen. onCreate wires the views and starts collectors for the subscription,
 * the announcement banner, a combined connected/connecting/pending state, internet readiness and
 * the tunnel's connected flag. A connect goes from the permission result to
 * connectVpnAfterPermission, which loads a fetched or stored profile, starts the tunnel and arms a
 * 30-second timeout that judges the attempt. Once the tunnel is up, probes through it set
 * readiness, and a failure dialog offers a retry or an endpoint rotation that reloads the profile
 * and reconnects. Helper classes receive this activity and read or write its public flows,
 * counters and job fields.
 */
package com.mivano

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.net.VpnTransportInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mivano.data.SubscriptionRepository
import com.mivano.data.VlessEndpointRotation
import com.mivano.data.fetchAppUpdateInfo
import com.mivano.data.models.Subscription
import com.mivano.databinding.ActivityMainBinding
import com.mivano.databinding.DialogShareKeyBinding
import com.mivano.debug.Ve892DiagLog
import com.mivano.notifications.SubscriptionExpiryReminderReceiver
import com.mivano.ui.MainViewModel
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.ApiErrorRu
import com.mivano.utils.AppUpdateDialogHelper
import com.mivano.utils.ConnectionEndpointDisplay
import com.mivano.utils.Constants
import com.mivano.utils.EffectiveTransport
import com.mivano.utils.OemVpnCompatVe977
import com.mivano.utils.PreferencesManager
import com.mivano.utils.VpnServicePresence
import com.mivano.vpn.VpnManager
import com.mivano.vpn.VpnStartResult
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import retrofit2.HttpException

/** The system VPN as the connectivity service reports it; null fields are unknown. */
data class SystemVpnSnapshot(
    val sessionId: String?,
    val ownerUid: Int?,
)

/**
 * Главный экран: кнопка VPN, сервер, проверка интернета, подписка и объявления. Most of its work
 * lives in the `MainActivity.*` extension files and collector classes beside it.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    /**
     * Filled in during super.onCreate() by the activity component, so reading it before that call
     * throws.
     */
    @Inject
    lateinit var prefs: PreferencesManager

    @Inject
    lateinit var repository: SubscriptionRepository

    /**
     * Assigned in onCreate before any listener or collector that touches the views is set up.
     */
    lateinit var binding: ActivityMainBinding
    lateinit var vpnManager: VpnManager
    /**
     * Created lazily on first access and kept across configuration changes by the view-model
     * store.
     */
    val viewModel: MainViewModel by viewModels()

    /** Set from the connect tap until the connect timeout has judged the attempt. */
    val vpnUiConnectPending = MutableStateFlow(false)
    /** True once a probe through the tunnel succeeded; drives [InternetReadyCollector]. */
    val vpnInternetReady = MutableStateFlow(false)

    /**
     * Written only by refreshSystemVpnSnapshot; it is true when any VPN network was seen, whether
     * ours or another app's.
     */
    var lastSystemVpnConnected = false
    var lastUserVpnStopAtMs = 0L
    /**
     * When set, isSubscriptionExpired prefers it over the subscription stored in preferences.
     */
    var currentSubscription: Subscription? = null
    /**
     * runInternetProbeSuspend reads it to decide whether a failure should come with the
     * retry-or-rotate offer.
     */
    var internetProbeFailStreak = 0
    /**
     * Compared with Constants.VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION both when rotating
     * automatically and when choosing which failure dialog to show.
     */
    var autoInternetRecoveryRotates = 0

    /**
     * Cancelled and replaced by each refreshConnectionDetailsAsync call, so only the latest lookup
     * writes to the screen.
     */
    var connectionDetailsRefreshJob: Job? = null
    var mainProcessMonitorJob: Job? = null
    var primaryRecoveryProbeJob: Job? = null
    var internetProbePeriodicJob: Job? = null
    var announcementAutoDismissJob: Job? = null
    /**
     * The announcement banner's auto-dismiss delay: 20 seconds, unless a tap on the card cancels
     * the job first.
     */
    val announcementAutoDismissMs = 20_000L

    /**
     * Only one countdown runs at a time; bindSubscriptionCard cancels the previous one before
     * starting another.
     */
    private var subscriptionCountdownJob: Job? = null
    /**
     * Kept so that a second failure dialog is not opened while one is still showing.
     */
    private var internetProbeFailureDialog: AlertDialog? = null
    /**
     * Elapsed-realtime stamp of the last applied rotation; 0 means none yet, and onChangeIpClick
     * then applies no limit.
     */
    private var lastChangeIpAtMs = 0L
    /**
     * Bound to the main looper, so the connect timeout always runs on the UI thread.
     */
    private val connectTimeoutHandler = Handler(Looper.getMainLooper())
    private var connectTimeoutRunnable: Runnable? = null
    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private val vpnStatusReceiver = VpnStatusReceiver(this)

    /** Registered during construction, as the Activity Result API requires. */
    @Suppress("UNCHECKED_CAST")
    val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        InfoMainResultListener(this, 1) as ActivityResultCallback<ActivityResult>,
    )

    /**
     * The order of steps matters: binding before any view access, vpnManager before the collectors
     * that combine its flows, listeners before the initial mode binding.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Field injection happens inside this call, so prefs and repository are ready only after
        // it.
        super.onCreate(savedInstanceState)
        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root, binding.bottomNavRow)
        // Must exist before the collectors below, which read its isConnected and isConnecting
        // flows.
        vpnManager = VpnManager(this)
        setupClickListeners()
        // Runs after the checked listener is attached, so a toggle change made while restoring the
        // stored mode also goes through that listener.
        bindModeUi()
        bindTransportIndicator()

        // Each collector lives in lifecycleScope and is cancelled when the activity is destroyed.
        lifecycleScope.launch { viewModel.subscription.collect(SubscriptionCollector(this@MainActivity)) }
        lifecycleScope.launch { viewModel.announcementBanner.collect(AnnouncementBannerCollector(this@MainActivity)) }
        lifecycleScope.launch {
            // combine emits once all three flows have a value, which StateFlows have at once, and
            // again whenever any one of them changes.
            combine(vpnManager.isConnected, vpnManager.isConnecting, vpnUiConnectPending) { connected, connecting, pending ->
                combineVpnState(connected, connecting, pending)
            }.collect(VpnStateCollector(this@MainActivity))
        }
        // The collector is given this coroutine scope as well as the activity.
        lifecycleScope.launch { vpnInternetReady.collect(InternetReadyCollector(this@MainActivity, this)) }
        // Every change of the tunnel flag goes to onTunnelConnectedChanged, including the initial
        // value.
        lifecycleScope.launch { vpnManager.isConnected.collect { onTunnelConnectedChanged(it) } }

        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
        ContextCompat.registerReceiver(
            this,
            vpnStatusReceiver,
            IntentFilter("com.mivano.vpn.VPN_STATUS"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Starts loading the subscription that the collector above renders.
        viewModel.loadSubscription()
        // Posted to the root view's queue, so these run only after onCreate has returned.
        binding.root.post(MainViewRunnable(this, 3))
        binding.root.post(MainViewRunnable(this, 4))
    }

    override fun onResume() {
        super.onResume()
        // The app selection screen may have changed the stored mode meanwhile.
        bindModeUi()
        // Posted, not run inline, so it executes after onResume finishes.
        binding.root.post(MainViewRunnable(this, 2))
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate.
        unregisterReceiver(vpnStatusReceiver)
        // Removes a pending timeout so handleConnectTimeout cannot run against a destroyed
        // activity.
        cancelConnectTimeout()
        super.onDestroy()
    }

    private fun setupClickListeners() {
        binding.vpnButton.setOnClickListener(MainClickListener(this, 1))
        binding.btnChangeIp.setOnClickListener(MainClickListener(this, 3))
        binding.btnSelectApps.setOnClickListener(MainClickListener(this, 5))
        binding.btnInfoPage.setOnClickListener(MainClickListener(this, 0))
        binding.subscriptionCard.root.setOnClickListener(MainClickListener(this, 2))
        binding.subscriptionCard.btnShareKey.setOnClickListener(MainClickListener(this, 4))
        binding.announcementDismiss.setOnClickListener(MainClickListener(this, 6))
        binding.announcementOverlay.setOnClickListener(MainClickListener(this, 7))
        binding.announcementCard.setOnClickListener(MainClickListener(this, 8))
        binding.modeToggle.setOnCheckedChangeListener(MainSubscriptionCheckListener(this, 0))
        binding.btnModeNote.setOnClickListener {
            // An information dialog with only a close button.
            MaterialAlertDialogBuilder(this)
                .setMessage(R.string.mode_note_dialog_message)
                .setPositiveButton(R.string.mode_note_close, null)
                .show()
        }
        // A tap on the status text runs a fresh probe.
        binding.internetCheckText.setOnClickListener { lifecycleScope.launch { retryInternetProbeSimply() } }
        // This screen's own tab stays disabled.
        binding.btnVpnPage.isEnabled = false
    }

    private fun bindModeUi() {
        // Any stored value other than "selected" counts as all traffic.
        val selected = prefs.vpnMode == "selected"
        // Set only when it differs, since setting isChecked fires the checked listener, which
        // changes the VPN mode.
        if (binding.modeToggle.isChecked != selected) binding.modeToggle.isChecked = selected
        binding.modeValue.setText(if (selected) R.string.selected_apps else R.string.all_traffic)
    }

    /**
     * Tunnel up: the OEM prompt and, once the TUN settles, a first probe; a failed one is tried
     * again through [runInternetProbeSuspend], which reports it. Down: readiness cleared.
     */
    private fun onTunnelConnectedChanged(connected: Boolean) {
        // A drop clears readiness at once, with no probe.
        if (!connected) {
            vpnInternetReady.value = false
            return
        }
        // The runnable and the coroutine below both wait the same TUN-settle delay before acting.
        binding.root.postDelayed(MainViewRunnable(this, 1), Constants.VPN_INTERNET_TUN_READY_DELAY_MS)
        lifecycleScope.launch {
            delay(Constants.VPN_INTERNET_TUN_READY_DELAY_MS)
            // If the tunnel dropped during the wait, no probe runs.
            if (!vpnManager.isConnected.value) return@launch
            // null means the probe hit the timeout; that null is handed on as is.
            val ok = withTimeoutOrNull(Constants.VPN_INTERNET_UI_PROBE_TIMEOUT_MS) { ThroughVpnProbeJob(this@MainActivity, "tun_ready")() }
            // Only a true result counts as success; false and a timeout both reach the result
            // handler, with the offer flag set.
            if (ok == true) InternetProbeAfterTunSuccess(this@MainActivity).run()
            else InternetProbeResultHandler(this@MainActivity, ok, true, "tun_ready").run()
        }
    }

    // ---- VPN state ----

    /** Our own VPN, or another app's, as the system reports it; null when no VPN network exists. */
    fun probeSystemVpn(): SystemVpnSnapshot? = runCatching {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns the snapshot of the first VPN network found, or null when none carries
        // TRANSPORT_VPN.
        cm.allNetworks.firstNotNullOfOrNull { net ->
            val caps = cm.getNetworkCapabilities(net)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) != true) return@firstNotNullOfOrNull null
            // ownerUid exists only from API 29; on older systems the owner stays unknown.
            val uid = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) caps.ownerUid else Process.INVALID_UID
            // sessionId exists only from API 34, so on older systems it is always null.
            val session = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                (caps.transportInfo as? VpnTransportInfo)?.sessionId
            } else {
                null
            }
            // INVALID_UID becomes null, so callers see an unknown owner rather than a sentinel
            // value.
            SystemVpnSnapshot(session, uid.takeIf { it != Process.INVALID_UID })
        }
    }.getOrNull()

    fun refreshSystemVpnSnapshot(reason: String) {
        // True for any VPN network, not only this app's.
        lastSystemVpnConnected = probeSystemVpn() != null
        logUiVpnState("system_snapshot", mapOf("reason" to reason, "systemVpn" to lastSystemVpnConnected.toString()))
    }

    fun isOurVpnServiceRunning(): Boolean = VpnServicePresence.isOurVpnServiceRunning(applicationContext)

    /**
     * Brings the manager in line with the service: a live service with the flag set counts as
     * connected, no live service and nothing starting as disconnected.
     */
    fun reconcileVpnUiWithSystemState(reason: String) {
        refreshSystemVpnSnapshot(reason)
        // Checked fresh each time; the stored flag alone is not trusted.
        val alive = VpnServicePresence.isVpnProcessOrServiceAlive(applicationContext)
        // A live service with the flag set counts as connected; a live service without the flag
        // changes nothing.
        if (alive && prefs.vpnActiveFlag) {
            if (!vpnManager.isConnected.value) vpnManager.markConnectedFromService()
        } else if (!alive && !vpnManager.isConnecting.value && !vpnUiConnectPending.value) {
            // Written synchronously; runCatching keeps a failed write from stopping the UI from
            // being corrected.
            if (prefs.vpnActiveFlag) runCatching { prefs.setVpnActiveFlagSync(false) }
            if (vpnManager.isConnected.value) vpnManager.markDisconnectedFromService()
        }
    }

    fun cancelConnectTimeout() {
        // Removing the callback and clearing the field together make a second call a no-op.
        connectTimeoutRunnable?.let { connectTimeoutHandler.removeCallbacks(it) }
        connectTimeoutRunnable = null
    }

    private fun scheduleConnectTimeout(source: String) {
        // Cancelling first keeps at most one timeout pending, so repeated connects cannot stack
        // them.
        cancelConnectTimeout()
        // Fires after CONNECT_TIMEOUT_MS, 30 000 ms, and calls handleConnectTimeout through the
        // runnable.
        connectTimeoutRunnable = MainDelayedRunnable(this, source, 1).also {
            connectTimeoutHandler.postDelayed(it, CONNECT_TIMEOUT_MS)
        }
    }

    /**
     * With no subscription in memory or in storage, the check yields expired, since null is not
     * true.
     */
    fun isSubscriptionExpired(): Boolean =
        (currentSubscription ?: prefs.subscription)?.isEffectivelyActive() != true

    fun disconnectVpnIfSubscriptionExpired() {
        if (!isSubscriptionExpired()) return
        // Stops only when something is connected, connecting or flagged active; otherwise there is
        // nothing to stop.
        if (vpnManager.isConnected.value || vpnManager.isConnecting.value || prefs.vpnActiveFlag) {
            cancelConnectTimeout()
            vpnUiConnectPending.value = false
            // The pending flag is cleared before stopping, so the combined state never shows
            // connecting after the stop.
            vpnManager.stopVpn()
        }
    }

    /** Any network at all: the connect may try. */
    fun hasPreflightUplinkForVpnConnect(): Boolean = runCatching {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True when any network exists, even one that has not been validated.
        cm.activeNetwork != null || cm.allNetworks.isNotEmpty()
    }.getOrDefault(false)

    /** A network the system validated as reaching the internet. */
    fun hasUsableInternetConnection(): Boolean = runCatching {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // These returns leave the function itself, since runCatching is inline; no active network
        // or no capabilities means false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    /**
     * VpnService.prepare returns null once permission is granted and an Intent otherwise; an
     * exception also yields null here.
     */
    fun resolveVpnPrepareIntentForUi(): Intent? = runCatching { VpnService.prepare(this) }.getOrNull()

    /**
     * Fetches the user's profile (the stored one when the server is out of reach; a refusal, an
     * HTTP 4xx, connects nothing) and starts the tunnel.
     */
    suspend fun connectVpnAfterPermission() {
        // A missing or blank key cannot fetch anything, so it is treated like a rejected key.
        val uuid = prefs.userUuid?.trim()?.takeIf { it.isNotEmpty() } ?: return handleInvalidKeyLogout()
        val fetched = fetchConfigResult(uuid, EffectiveTransport.normalizedUserChoice(prefs.transportPreference))
        val config = fetched.getOrElse { e ->
            if (shouldForceReauth(e)) return handleInvalidKeyLogout()
            // Apart from a re-auth error, which logs out, an HTTP 4xx yields no profile, while
            // network and other errors fall back to the stored profile if it is not blank.
            if (e is HttpException && e.code() in 400..499) null else prefs.vpnConfig?.takeIf { it.isNotBlank() }
        }
        // Either no profile at all or one the manager refused to load ends the attempt here.
        if (config == null || !vpnManager.loadConfig(config)) {
            vpnUiConnectPending.value = false
            // When the fetch failed, its error text is shown; when the fetch worked and loading
            // failed, the generic message is used.
            val detail = fetched.exceptionOrNull()?.let { ApiErrorRu.fromException(it) }
            Toast.makeText(this, detail ?: getString(R.string.vpn_connection_error_internet), Toast.LENGTH_LONG).show()
            return
        }
        // The when covers every start result; only Success lets the connect proceed.
        val message = when (val result = vpnManager.startVpn()) {
            VpnStartResult.Success -> null
            VpnStartResult.NoConfig -> "Нет файла конфигурации VPN. Активируйте ключ или обновите подписку."
            VpnStartResult.VpnPermissionPending -> "Система не подтвердила разрешение VPN. Нажмите подключение ещё раз и разрешите VPN."
            is VpnStartResult.ForegroundServiceFailed -> "Не удалось запустить VPN: ${result.message}"
        }
        if (message != null) {
            vpnUiConnectPending.value = false
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        // The timeout is armed only after the service started; earlier exits clear the pending
        // flag themselves.
        scheduleConnectTimeout("connect")
        applyServerEndpoint(config)
    }

    fun shouldForceReauth(e: Throwable): Boolean = ApiErrorRu.isReauthRequired(e)

    /** The key no longer works: the tunnel stops, the account is cleared and activation opens. */
    fun handleInvalidKeyLogout() {
        cancelConnectTimeout()
        vpnUiConnectPending.value = false
        runCatching { vpnManager.stopVpn(false) }
        viewModel.logout()
        startActivity(
            Intent(this, ActivationActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        // finishAffinity closes this task's activities, so Back cannot return to the main screen.
        finishAffinity()
    }

    // ---- Server line, rotation ----

    fun buildServerIpLine(ip: String?): String = "IP: ${ip ?: getString(R.string.dash)}"

    /**
     * The lookup runs on the IO dispatcher; when no IPv4 address resolves, the raw server string
     * is shown instead.
     */
    suspend fun resolveServerEndpointForDisplay(server: String): String =
        withContext(Dispatchers.IO) { ConnectionEndpointDisplay.resolveDisplayIpv4(server) ?: server }

    fun bindTransportIndicator() {
        // An empty stored profile is passed as an empty string; any result other than "tcp" shows
        // the xhttp label.
        val transport = EffectiveTransport.effectiveFromConfigRaw(prefs.vpnConfig.orEmpty(), prefs.transportPreference)
        binding.transportIndicator.setText(
            if (transport == "tcp") R.string.transport_indicator_tcp else R.string.transport_indicator_xhttp,
        )
    }

    /** Country and IP of the current server: cached country when the IP is the same, else looked up. */
    fun refreshConnectionDetailsAsync() {
        // The previous lookup is cancelled first, even when this call then returns because the
        // profile names no server.
        connectionDetailsRefreshJob?.cancel()
        val server = VlessEndpointRotation.extractOutboundServerFromProfileRaw(prefs.vpnConfig) ?: return
        // Shows what preferences already hold before the network lookup starts.
        ConnectionDetailsFromPrefsStep(this, server).run()
        connectionDetailsRefreshJob = lifecycleScope.launch {
            val displayIp = resolveServerEndpointForDisplay(server)
            ConnectionDetailsDisplayIpStep(this@MainActivity, displayIp, server).run()
            val cachedCountry = prefs.lastServerCountry.trim()
            // The cached country is reused only when it was stored for exactly this display IP.
            if (cachedCountry.isNotEmpty() && prefs.lastServerIpForCountry == displayIp) {
                ConnectionDetailsCachedCountryStep(this@MainActivity, cachedCountry, displayIp).run()
                return@launch
            }
            val countryRu = withContext(Dispatchers.IO) { ConnectionEndpointDisplay.fetchCountryNameRu(applicationContext, displayIp) }
            // A failed lookup updates only the IP line and leaves the cache as it was.
            if (countryRu == null) {
                ConnectionDetailsIpOnlyStep(this@MainActivity, displayIp).run()
                return@launch
            }
            // The country and its IP are stored together, so the check above stays consistent.
            prefs.lastServerCountry = countryRu
            prefs.lastServerIpForCountry = displayIp
            ConnectionDetailsRuCountryStep(this@MainActivity, countryRu, displayIp).run()
        }
    }

    /**
     * Asks the server for another endpoint and loads it. A manual change throws the server's
     * refusal to its caller; an internet recovery reports it and returns false. A connected
     * tunnel is restarted on the new endpoint.
     */
    suspend fun applyVlessEndpointRotation(vpnOn: Boolean, isInternetRecovery: Boolean): Boolean {
        val rotated = if (isInternetRecovery) {
            // A recovery failure never propagates: a re-auth error logs out, any other error is
            // shown, and the call returns false.
            VlessEndpointRotation.tryRotateDegraded(applicationContext, prefs).getOrElse { e ->
                if (shouldForceReauth(e)) logoutAfterRotation() else showChangeIpError(ApiErrorRu.fromException(e))
                return false
            }
        } else {
            VlessEndpointRotation.rotate(prefs, "manual")
        }
        // A rotated profile that the manager refuses is reported, and the reconnect is skipped.
        if (!vpnManager.loadConfig(rotated)) {
            showChangeIpError(getString(R.string.xhttp_reality_rollout_apply_failed))
            return false
        }
        // Set here on every applied rotation, automatic ones included, so they also start the
        // manual Change IP interval.
        lastChangeIpAtMs = SystemClock.elapsedRealtime()
        applyServerEndpoint(rotated)
        vpnRotationFollowUp(vpnOn)
        if (vpnOn) {
            // Waits 1.1 seconds before reconnecting, then raises the pending flag so the combined
            // state shows connecting during the fetch.
            delay(1_100)
            vpnUiConnectPending.value = true
            connectVpnAfterPermission()
        }
        return true
    }

    /** A refused connect claim: try another node while automatic rotations remain. */
    fun maybeRotateNodeWhenNoInternet() {
        // Once the per-session rotation limit is reached, a refused claim triggers no further
        // rotation.
        if (autoInternetRecoveryRotates >= Constants.VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION) return
        lifecycleScope.launch { rotateEndpointForInternetRecovery() }
    }

    // ---- Internet checks ----

    fun resetInternetCheckUi() {
        // Resets the text to "checking" but hides it until the next probe shows it.
        binding.internetCheckText.setText(R.string.internet_check_checking)
        binding.internetCheckText.visibility = View.GONE
    }

    /** One probe through the tunnel; its result goes to [InternetProbeResultHandler]. */
    suspend fun runInternetProbeSuspend(trigger: String, userAction: Boolean) {
        // With no tunnel, nothing happens, not even a change to the status text.
        if (!vpnManager.isConnected.value) return
        binding.internetCheckText.setText(R.string.internet_check_checking)
        binding.internetCheckText.visibility = View.VISIBLE
        val ok = withTimeoutOrNull(Constants.VPN_INTERNET_UI_PROBE_TIMEOUT_MS) { ThroughVpnProbeJob(this@MainActivity, trigger)() }
        // The offer comes with a user action, or when this probe would reach the failure
        // threshold; with a threshold of 3 and a streak of 2, 2 + 1 >= 3, so the offer is made.
        val offer = userAction || internetProbeFailStreak + 1 >= Constants.VPN_INTERNET_FAILS_BEFORE_OFFER
        InternetProbeResultHandler(this, ok, offer, trigger).run()
    }

    /** Failures right after a policy reconnect, or with no tunnel, are not shown. */
    fun shouldSuppressInternetProbeFailUi(): Boolean =
        !vpnManager.isConnected.value ||
            System.currentTimeMillis() - vpnManager.lastPolicyReconnectWallMs < Constants.VPN_INTERNET_PROBE_RECONNECT_GRACE_MS

    /** Offers retry or another server; once automatic rotations are used up, retry only. */
    fun showInternetProbeFailureFollowUp(scenario: String) {
        // Not opened on a closing activity, nor over a failure dialog that is already showing.
        if (isFinishing || isDestroyed || internetProbeFailureDialog?.isShowing == true) return
        logUiVpnState("internet_fail_dialog", mapOf("scenario" to scenario))
        val builder = MaterialAlertDialogBuilder(this)
        // Rotation is offered only while automatic rotations remain; otherwise the dialog offers
        // retry or cancel.
        if (autoInternetRecoveryRotates < Constants.VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION) {
            builder.setMessage(R.string.internet_fail_offer_rotate_message)
                .setPositiveButton(R.string.internet_switch_endpoint, MainDialogClickListener(this, 2))
                .setNegativeButton(R.string.internet_retry, MainDialogClickListener(this, 0))
        } else {
            builder.setMessage(R.string.internet_fail_max_recoveries)
                .setPositiveButton(R.string.internet_retry, MainDialogClickListener(this, 3))
                .setNegativeButton(R.string.cancel, MainDialogClickListener(this, 1))
        }
        // The dialog is kept so the guard above can see whether it is still showing.
        internetProbeFailureDialog = builder.show()
    }

    fun scheduleInternetProbePeriodic() {
        // The first periodic probe runs one interval after scheduling; with no tunnel each pass
        // returns at once and the loop keeps waiting.
        internetProbePeriodicJob = lifecycleScope.launch {
            while (isActive) {
                delay(Constants.VPN_INTERNET_PERIODIC_INTERVAL_MS)
                runInternetProbeSuspend(trigger = "periodic", userAction = false)
            }
        }
        // The network tick loop runs in its own job alongside the probe loop.
        mainProcessMonitorJob = lifecycleScope.launch { runNetworkTickLoop(this) }
    }

    /**
     * coroutineScope returns only after every child launched by the loop has finished.
     */
    suspend fun recoverPrimaryEndpointIfNeeded() = coroutineScope { runConnectionRecoveryLoop(this) }

    /** Main-process tick while connected: the UI follows what the system says about the tunnel. */
    fun h51MainProcessNetworkTick() {
        // Each tick corrects the UI from the service and the system's VPN state.
        reconcileVpnUiWithSystemState("h51_network_tick")
    }

    // ---- Subscription ----

    fun bindSubscriptionCard(sub: Subscription, source: String) {
        logUiVpnState("subscription_card", mapOf("source" to source, "active" to sub.isEffectivelyActive().toString()))
        binding.subscriptionCard.tvPlan.text = sub.plan
        // The date is always formatted as dd.MM.yyyy, whatever the device locale.
        binding.subscriptionCard.tvExpiryDate.text =
            getString(R.string.expires_at) + ": " + SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(sub.expiresAt)
        // Cancelled first so two countdowns never write to the card at once.
        subscriptionCountdownJob?.cancel()
        subscriptionCountdownJob = lifecycleScope.launch { SubscriptionCountdownRenderer(sub, this@MainActivity).run(this) }
    }

    fun formatCountdown(leftMs: Long): String {
        // Example: 90 061 000 ms gives s = 90 061, which is 1 day, 3661 s left, so 01:01:01.
        val s = leftMs / 1000
        // Locale.ROOT keeps the digits ASCII whatever the device locale.
        return String.format(
            Locale.ROOT, "%s: %d, %02d:%02d:%02d",
            getString(R.string.days_left), s / 86_400, s % 86_400 / 3600, s % 3600 / 60, s % 60,
        )
    }

    fun inactiveSubscriptionLabel(sub: Subscription): String = "Подписка «${sub.plan}» неактивна"

    /**
     * Its confirm button opens the subscription screen.
     */
    fun showSubscriptionExpiredDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Подписка истекла")
            .setMessage("Продлите подписку, чтобы подключиться к VPN.")
            .setPositiveButton(R.string.extend_subscription, MainDialogClickListener(this, 4))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Reminders 3 days and 1 day before the end; a passed or inactive one is cancelled. */
    fun scheduleSubscriptionEndingReminder(sub: Subscription) {
        // Without an alarm service, no reminder is set or cancelled.
        val alarms = getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        for ((days, requestCode) in listOf(
            3 to SubscriptionExpiryReminderReceiver.REQUEST_CODE_ALARM_DAY3,
            1 to SubscriptionExpiryReminderReceiver.REQUEST_CODE_ALARM_DAY1,
        )) {
            val intent = Intent(this, SubscriptionExpiryReminderReceiver::class.java)
                .setAction(SubscriptionExpiryReminderReceiver.ACTION_SUBSCRIPTION_REMINDER)
                .putExtra(SubscriptionExpiryReminderReceiver.EXTRA_DAYS_LEFT, days)
            // Fixed request codes and FLAG_UPDATE_CURRENT give each reminder one PendingIntent, so
            // rescheduling replaces it and cancel finds it.
            val pending = PendingIntent.getBroadcast(
                this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // Example: with days = 3 the alarm is at expiresAt minus 259 200 000 ms, which is 3 ×
            // 86 400 000.
            val at = sub.expiresAt.time - days * 86_400_000L
            // A reminder time already past, or an inactive subscription, cancels that reminder
            // instead of setting it.
            if (sub.isEffectivelyActive(now) && at > now) {
                // setAndAllowWhileIdle may fire in doze, but not at an exact time.
                alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            } else {
                alarms.cancel(pending)
            }
        }
    }

    private fun showShareKeyDialog() {
        // Without a non-blank key there is nothing to share; a short message is shown instead.
        val key = prefs.userUuid?.trim()?.takeIf { it.isNotEmpty() }
        if (key == null) {
            Toast.makeText(this, R.string.key_not_available, Toast.LENGTH_SHORT).show()
            return
        }
        val dialogBinding = DialogShareKeyBinding.inflate(layoutInflater)
        // The key is encoded into a 512 × 512 QR bitmap.
        dialogBinding.ivShareKeyQr.setImageBitmap(BarcodeEncoder().encodeBitmap(key, BarcodeFormat.QR_CODE, 512, 512))
        dialogBinding.btnCopyKey.setOnClickListener {
            // The key goes to the clipboard as plain text under the label "key".
            getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("key", key))
            Toast.makeText(this, R.string.key_copied, Toast.LENGTH_SHORT).show()
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.share_key_dialog_title)
            .setMessage(key)
            .setView(dialogBinding.root)
            .setPositiveButton(R.string.mode_note_close, null)
            .show()
    }

    // ---- Logs ----

    fun logUiVpnState(event: String, data: Map<String, String>) {
        // Every UI event goes to Ve892DiagLog under the "vpn_ui" tag.
        Ve892DiagLog.log(applicationContext, "vpn_ui", event, data)
    }

    /** Заглушка: в этой сборке ничего не записывает. */
    fun logDebugSession3f7df5Main(hypothesisId: String, location: String, message: String, data: Map<String, String>) {
    }

    companion object {
        /**
         * How long a connect attempt may take before handleConnectTimeout judges it.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000L

        /** The VPN button: press feedback, then the start-or-stop decision. */
        @JvmStatic
        fun onVpnButtonClick(activity: MainActivity, view: View) {
            // The card shrinks to 95% at once; the delayed runnable follows 120 ms later.
            view.scaleX = 0.95f
            view.scaleY = 0.95f
            view.postDelayed(MainViewRunnable(view as CardView, 6), 120L)
            // The start-or-stop decision is posted so the press feedback is applied first.
            view.post(MainViewRunnable(activity, 0))
        }

        @JvmStatic
        fun launchVpnButtonClickJob(activity: MainActivity) {
            // Runs in lifecycleScope, so leaving the screen cancels the click job.
            activity.lifecycleScope.launch { VpnButtonClickJob(activity)() }
        }

        @JvmStatic
        fun runVpnButtonPressFeedback(card: CardView) {
            // Animates the card back to full size over 120 ms.
            card.animate().scaleX(1f).scaleY(1f).setDuration(120L).start()
        }

        /** Change IP, at most once per [Constants.CHANGE_IP_MIN_INTERVAL_MS]. */
        @JvmStatic
        fun onChangeIpClick(activity: MainActivity, view: View) {
            val last = activity.lastChangeIpAtMs
            // Example: with CHANGE_IP_MIN_INTERVAL_MS of 60 000 and the last change 20 000 ms ago,
            // the tap is refused; last = 0 means no change yet, so no limit applies.
            if (last > 0L && SystemClock.elapsedRealtime() - last < Constants.CHANGE_IP_MIN_INTERVAL_MS) {
                Toast.makeText(activity, R.string.change_ip_too_often, Toast.LENGTH_SHORT).show()
                return
            }
            // Disabled before launching, so a second tap cannot start a parallel rotation.
            activity.binding.btnChangeIp.isEnabled = false
            activity.lifecycleScope.launch { activity.runChangeIpClick() }
        }

        @JvmStatic
        fun onSelectAppsClick(activity: MainActivity, view: View) {
            // The chosen apps matter only in selected mode; onResume rebinds the mode when
            // returning.
            activity.startActivity(Intent(activity, AppsSelectionActivity::class.java))
        }

        @JvmStatic
        fun onInfoPageClick(activity: MainActivity, view: View) {
            activity.startActivity(Intent(activity, InfoActivity::class.java))
        }

        @JvmStatic
        fun onSubscriptionCardClick(activity: MainActivity, view: View) {
            activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
        }

        @JvmStatic
        fun onShareKeyClick(activity: MainActivity, view: View) {
            activity.showShareKeyDialog()
        }

        /** The banner's close button. */
        @JvmStatic
        fun onAnnouncementDismissClick(activity: MainActivity, view: View) {
            activity.viewModel.dismissAnnouncementBanner()
        }

        /** A tap outside the banner's card closes it too. */
        @JvmStatic
        fun onAnnouncementOverlayClick(activity: MainActivity, view: View) {
            activity.viewModel.dismissAnnouncementBanner()
        }

        /** A tap on the card keeps the banner open until it is closed. */
        @JvmStatic
        fun onAnnouncementCardClick(activity: MainActivity, view: View) {
            // Only the auto-dismiss timer stops; the banner stays until it is closed.
            activity.announcementAutoDismissJob?.cancel()
        }

        @JvmStatic
        fun onModeToggleChanged(activity: MainActivity, button: CompoundButton, checked: Boolean) {
            // Selected mode with no apps is refused, and unchecking fires this listener again with
            // checked = false, which sets the mode to "all".
            if (checked && activity.prefs.selectedApps.isEmpty()) {
                Toast.makeText(activity, R.string.select_apps_first, Toast.LENGTH_SHORT).show()
                button.isChecked = false
                return
            }
            // The mode goes through the VPN manager, then the label is refreshed from prefs.
            activity.vpnManager.setVpnMode(if (checked) "selected" else "all")
            activity.bindModeUi()
        }

        @JvmStatic
        fun onVpnPermissionResult(activity: MainActivity, result: ActivityResult) {
            // A denied or cancelled permission clears pending, so the button returns from
            // connecting.
            if (result.resultCode != Activity.RESULT_OK) {
                activity.vpnUiConnectPending.value = false
                Toast.makeText(activity, "Без разрешения VPN подключение невозможно", Toast.LENGTH_SHORT).show()
            } else if (activity.isOurVpnServiceRunning()) {
                // With our service already running, it is restarted instead of a fresh connect.
                activity.restartVpnForPermission()
            } else {
                activity.lifecycleScope.launch { activity.connectVpnAfterPermissionResult() }
            }
        }

        @JvmStatic
        fun reconcileVpnUi(activity: MainActivity, reason: String) {
            activity.reconcileVpnUiWithSystemState(reason)
        }

        /** The connect attempt is judged: a tunnel that is not up by now is stopped. */
        @JvmStatic
        fun handleConnectTimeout(activity: MainActivity, source: String) {
            // Cleared first, so cancelConnectTimeout afterwards has nothing left to remove.
            activity.connectTimeoutRunnable = null
            activity.vpnUiConnectPending.value = false
            // A tunnel that came up in time is left running; only the pending flag was cleared.
            if (activity.vpnManager.isConnected.value) return
            activity.logUiVpnState("connect_timeout", mapOf("source" to source))
            // A connect that did not finish within 30 seconds is stopped, and the user is told.
            activity.vpnManager.stopVpn()
            Toast.makeText(activity, R.string.vpn_connection_error_internet, Toast.LENGTH_LONG).show()
        }

        @JvmStatic
        fun onProbeFailureRetryClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // Closed before the retry, which may fail again at once and offer a new dialog.
            dialog.dismiss()
            activity.lifecycleScope.launch { activity.retryInternetProbeFromDialog() }
        }

        @JvmStatic
        fun onProbeFailureSwitchEndpointClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // The rotation runs in lifecycleScope and goes through the recovery path, which
            // reports its own errors.
            activity.lifecycleScope.launch { activity.rotateEndpointForInternetRecovery() }
        }

        @JvmStatic
        fun onMaxRecoveriesRetryClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
            activity.lifecycleScope.launch { activity.retryInternetProbeManually() }
        }

        @JvmStatic
        fun onMaxRecoveriesCancelClick(activity: MainActivity, dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        @JvmStatic
        fun onSubscriptionExpiredConfirmed(activity: MainActivity, dialog: DialogInterface, which: Int) {
            // Opens the subscription screen so the user can extend it.
            activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
        }

        @JvmStatic
        fun runOemBatteryExemptionAfterTun(activity: MainActivity) {
            // Skipped if the activity is closing, or if the tunnel dropped during the TUN-settle
            // delay.
            if (activity.isFinishing || !activity.vpnManager.isConnected.value) return
            OemVpnCompatVe977.maybeRequestIgnoreBatteryOptimizations(activity)
        }

        @JvmStatic
        fun reconcileVpnUiOnResume(activity: MainActivity) {
            // Skipped on a finishing or destroyed activity, since the reconcile touches views.
            if (!activity.isFinishing && !activity.isDestroyed) activity.reconcileVpnUiWithSystemState("on_resume")
        }

        /** Background update check; the dialog only for a newer version the user did not put off. */
        @JvmStatic
        fun checkForAppUpdateInBackground(activity: MainActivity) {
            activity.lifecycleScope.launch {
                // Any fetch failure or missing info silently ends the check.
                val info = runCatching { activity.repository.fetchAppUpdateInfo() }.getOrNull() ?: return@launch
                // The dialog appears only when the helper accepts this version against the stored
                // preferences.
                if (AppUpdateDialogHelper.shouldOfferBackgroundUpdate(info, activity.prefs)) AppUpdateCheckJob(activity, info).run()
            }
        }

        @JvmStatic
        fun reconcileVpnUiOnCreate(activity: MainActivity) {
            activity.reconcileVpnUiWithSystemState("on_create")
            // Debug builds alone attempt the automatic connect after reconciling.
            if (BuildConfig.DEBUG) activity.lifecycleScope.launch { activity.maybeHandleDebugAutoVpnConnect() }
        }

        @JvmStatic
        fun refreshConnectionDetailsIfAlive(activity: MainActivity) {
            // The follow-up runs only while the activity is still alive.
            if (!activity.isFinishing && !activity.isDestroyed) activity.refreshConnectionDetailsFollowUp()
        }
    }
}
