/*
 * Shows the info screen with the app version, support, privacy, payment and logout actions, and
 * keeps the endpoint-node, transport and profile-lane controls hidden by detaching their views and
 * listeners on every create and resume. Button clicks and the VPN permission result reach listener
 * objects that call the companion's static entry points, which forward to private methods here.
 * The node and transport switch paths share one sequence: fetch an xhttp config, validate it,
 * maybe rotate a blocked endpoint, validate again, load it into VpnManager and persist it, then,
 * if the VPN was up, stop it, wait and restart it behind the system VPN permission check. Logout
 * stops the VPN, deactivates the device remotely, clears view model state and restarts at
 * activation with a cleared task.
 */
package com.mivano

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.mivano.data.SubscriptionRepository
import com.mivano.data.VlessEndpointRotation
import com.mivano.databinding.ActivityInfoBinding
import com.mivano.debug.SessionRuntimeLog
import com.mivano.ui.MainViewModel
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.ApiErrorRu
import com.mivano.utils.Constants
import com.mivano.utils.EffectiveTransport
import com.mivano.utils.PaymentWebLauncher
import com.mivano.utils.PreferencesManager
import com.mivano.utils.TelegramLinkOpener
import com.mivano.utils.VpnApiMetadataMerge
import com.mivano.utils.VpnConfigValidator
import com.mivano.utils.VpnSecureLog
import com.mivano.utils.VpnServicePresence
import com.mivano.vpn.VpnManager
import com.mivano.vpn.VpnStartResult
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

@AndroidEntryPoint
class InfoActivity : Hilt_InfoActivity() {

    /**
     * Filled by Hilt inside super.onCreate via the generated base class, so it must not be touched
     * before that call.
     */
    @Inject
    lateinit var repository: SubscriptionRepository

    /**
     * Built in onCreate; every config load, VPN start and VPN stop on this screen goes through
     * this single instance.
     */
    private lateinit var vpnManager: VpnManager
    /**
     * Resolved lazily and scoped to this activity; here it is only used by logout.
     */
    private val viewModel: MainViewModel by viewModels()
    /**
     * Holds the state the switch paths read and write: user uuid, saved config, transport
     * preference, outbound host hint and endpoint pin flags.
     */
    private lateinit var prefs: PreferencesManager

    private lateinit var binding: ActivityInfoBinding

    private val infoPanelMutationInProgress = AtomicBoolean(false)
    /** Карта radioButton.id -> host. */
    private val vpnHostByRadioId = mutableMapOf<Int, String>()
    private var suppressVpnNodeUiEvent: Boolean = false
    private var suppressTransportUiEvent: Boolean = false
    /** Гасит реакцию на программное изменение переключателя профиля. */
    private var suppressXhttpRealityToggle: Boolean = false

    /**
     * super.onCreate must run first so Hilt injection happens; binding must exist before insets,
     * the gradient and any listener touch its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before the content view is set, then insets are applied to the
        // root and the bottom navigation row.
        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivityInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root, binding.bottomNavRowInfo)
        applyLogoAccentGradient()

        vpnManager = VpnManager(this)
        prefs = PreferencesManager(this)

        binding.tvAppVersion.text = getString(R.string.info_app_version, BuildConfig.VERSION_NAME)
        binding.btnBackVpn.isEnabled = true
        binding.btnInfoCurrent.isEnabled = false

        // Each button gets its own listener carrying this activity and a distinct index from 0 to
        // 5; the update button gets none and is simply hidden.
        binding.btnBackVpn.setOnClickListener(InfoClickListener(this, 0))
        binding.btnTelegram.setOnClickListener(InfoClickListener(this, 1))
        binding.btnEmail.setOnClickListener(InfoClickListener(this, 2))
        binding.btnPrivacy.setOnClickListener(InfoClickListener(this, 3))
        binding.btnCheckUpdates.visibility = View.GONE
        binding.btnExtendSubscription.setOnClickListener(InfoClickListener(this, 4))
        // Run here and again in onResume so the node, transport and profile sections stay hidden
        // and listener-free whenever the screen returns.
        syncVpnNodeRadios()
        bindXhttpRealityRolloutUi()
        binding.btnLogout.setOnClickListener(InfoClickListener(this, 5))
    }

    override fun onResume() {
        super.onResume()
        syncVpnNodeRadios()
        bindXhttpRealityRolloutUi()
    }

    /**
     * Clearing the switch listener means a programmatic isChecked change cannot start a lane
     * switch while the section is gone.
     */
    private fun bindXhttpRealityRolloutUi() {
        // Переключение профиля outbound убрано из интерфейса.
        binding.sectionXhttpRealityRollout.visibility = View.GONE
        binding.switchXhttpRealityProfile.setOnCheckedChangeListener(null)
    }

    /**
     * Lane switch sequence: remember the current config, persist the requested lane, materialize
     * the config body for that lane, validate it against the now-active lane, load it, then derive
     * the transport from it. Any failure after the preference write goes through revertUiAndLane;
     * success only tells the user to restart the VPN and does not restart it.
     */
    private fun applyXhttpRealityLaneSwitchFromUi(requestedRealityLane: Boolean) {
        // Null or whitespace becomes an empty string, which revertUiAndLane treats as nothing to
        // reload.
        val prevCfg = prefs.vpnConfig?.trim().orEmpty()
        // A refused preference write changed nothing persistent, so only the switch is flipped
        // back.
        if (!prefs.setUserPreferXhttpRealityProfile(requestedRealityLane)) {
            suppressXhttpRealityToggle = true
            binding.switchXhttpRealityProfile.isChecked = !requestedRealityLane
            suppressXhttpRealityToggle = false
            Toast.makeText(
                this,
                R.string.xhttp_reality_rollout_switch_unavailable,
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        val emitted = prefs.materializeActiveVpnConfigBodyForCurrentLane()
        if (emitted != null && !emitted.isBlank()) {
            // Validation uses the lane read after the preference write, so the body is checked
            // against the lane it was just built for.
            val bad = VpnConfigValidator.reasonIfInvalidEmittedAfterIngest(
                emitted,
                prefs.userConfigActiveProfileLane(),
            )
            if (bad != null) {
                revertUiAndLane(requestedRealityLane, prevCfg)
                Toast.makeText(
                    this,
                    R.string.xhttp_reality_rollout_apply_failed,
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            if (vpnManager.loadConfig(emitted)) {
                // The transport is read from the emitted config text, with the current preference
                // passed as the fallback value.
                prefs.transportPreference = EffectiveTransport.effectiveFromConfigRaw(
                    emitted,
                    prefs.transportPreference,
                )
                // Deleting the merged cache makes the next start build it from the newly loaded
                // body instead of the old lane's.
                clearMergedConfigCacheForFreshStart()
                SessionRuntimeLog.log(
                    applicationContext,
                    "xhttp-reality-rollout",
                    "XR2",
                    "InfoActivity.applyXhttpRealityLaneSwitchFromUi",
                    "lane_switch_materialized_loadConfig_ok",
                    mapOf(
                        "requestedRealityLane" to requestedRealityLane.toString(),
                        "laneAfter" to prefs.userConfigActiveProfileLane(),
                        "bodyLen" to emitted.length.toString(),
                    ),
                )
                Toast.makeText(
                    this,
                    R.string.xhttp_reality_rollout_restart_vpn_notice,
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
        }
        // Reached when the materialized body is null or blank, or when loadConfig returned false.
        revertUiAndLane(requestedRealityLane, prevCfg)
        Toast.makeText(
            this,
            R.string.xhttp_reality_rollout_apply_failed,
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * Writes the opposite lane back, resets the switch and reloads the previous config; any
     * exception from that reload is swallowed by runCatching, and the result of the preference
     * write is ignored.
     */
    private fun revertUiAndLane(requestedRealityLane: Boolean, prevCfg: String) {
        prefs.setUserPreferXhttpRealityProfile(!requestedRealityLane)
        suppressXhttpRealityToggle = true
        binding.switchXhttpRealityProfile.isChecked = !requestedRealityLane
        suppressXhttpRealityToggle = false
        if (prevCfg.isNotEmpty()) {
            runCatching { vpnManager.loadConfig(prevCfg) }
        }
    }

    /**
     * The path is relative to cacheDir and is deleted only when it is a regular file; errors and
     * the delete result are both ignored.
     */
    private fun clearMergedConfigCacheForFreshStart() {
        runCatching {
            val configFile = File(cacheDir, "mivano/data/current-config.json")
            if (configFile.isFile) {
                configFile.delete()
            }
        }
    }

    /**
     * No-op when endpoints are already cached or the uuid is blank. Otherwise it fetches the
     * subscription on IO and discards both the result and any error, so any effect comes only from
     * what the repository call itself stores.
     */
    private suspend fun ensureVpnEndpointsFromServerIfNeeded() {
        val currentEndpoints = prefs.vpnEndpointsCached()
        if (currentEndpoints.isNotEmpty()) return
        val uuid = prefs.userUuid?.trim().orEmpty()
        if (uuid.isEmpty()) return
        withContext(Dispatchers.IO) {
            runCatching { repository.getSubscription(uuid) }
        }
    }

    /**
     * Throws IllegalStateException for a null uuid, a rejected config or a failed load; repository
     * exceptions pass through unchanged, which lets callers recognise network errors with
     * isLikelyNetworkError. The transport requested is always xhttp.
     */
    private suspend fun ensureConfigOnDisk() {
        val uuid = prefs.userUuid ?: throw IllegalStateException("Нет user_uuid — выполните активацию заново.")
        val requested = "xhttp"
        prefs.lastRequestedTransport = requested
        val json = withContext(Dispatchers.IO) {
            repository.getConfig(uuid, requested)
        }.let { raw ->
            VpnConfigValidator.reasonIfInvalidEmittedAfterIngest(raw, prefs.userConfigActiveProfileLane())?.let { reason ->
                throw IllegalStateException(reason)
            }
            val merged = VlessEndpointRotation.maybeAutoRotateIfBlockedServer(this, prefs, raw)
            VpnConfigValidator.reasonIfInvalidEmittedAfterIngest(merged, prefs.userConfigActiveProfileLane())?.let { reason ->
                throw IllegalStateException(reason)
            }
            merged
        }
        // prefs.vpnConfig is written only after a successful load, so a failed load leaves the
        // previously saved config in place.
        if (!vpnManager.loadConfig(json)) {
            throw IllegalStateException("Не удалось сохранить конфиг в приложении.")
        }
        prefs.vpnConfig = json
        // Only the body length is logged, never its contents.
        VpnSecureLog.i("user-config fetched (INFO transport) len=${json.length}", uuid)
    }

    /**
     * Needs a raw or JSON config file on disk before starting, then turns every non-success start
     * result into a toast; success is silent.
     */
    private suspend fun startVpnAfterTransportChange() {
        if (!hasLocalVpnConfig()) {
            Toast.makeText(
                this,
                "Конфигурация отсутствует. Попробуйте активировать ключ ещё раз.",
                Toast.LENGTH_SHORT,
            ).show()
            return
        }

        when (val result = vpnManager.startVpn()) {
            is VpnStartResult.Success -> Unit
            VpnStartResult.NoConfig -> {
                Toast.makeText(
                    this,
                    "Нет файла конфигурации VPN. Активируйте ключ или обновите подписку.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            VpnStartResult.VpnPermissionPending -> {
                Toast.makeText(
                    this,
                    "Система не подтвердила разрешение VPN. Нажмите подключение ещё раз и разрешите VPN.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            is VpnStartResult.ForegroundServiceFailed -> {
                // A null detail gives the generic system-restriction text; otherwise the detail is
                // appended to the message.
                val detail = result.message
                Toast.makeText(
                    this,
                    if (detail == null) {
                        "Не удалось запустить службу VPN (ограничение системы или фонового режима)."
                    } else {
                        "Не удалось запустить VPN: $detail"
                    },
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun isOurVpnServiceRunning(): Boolean =
        VpnServicePresence.isOurVpnServiceRunning(applicationContext)

    /**
     * Any IOException counts, and HTTP errors count only for 5xx or 429: 503 and 429 give true,
     * 404 gives false.
     */
    private fun isLikelyNetworkError(error: Throwable): Boolean {
        return when (error) {
            is IOException -> true
            is HttpException -> error.code() >= 500 || error.code() == 429
            else -> false
        }
    }

    /**
     * Either of the two config files under filesDir/mivano is enough.
     */
    private fun hasLocalVpnConfig(): Boolean {
        val dir = File(filesDir, "mivano")
        return File(dir, Constants.MIVANO_CONFIG_RAW).exists() || File(dir, Constants.MIVANO_CONFIG_JSON).exists()
    }

    /**
     * Any value other than xhttp, compared case-insensitively, gets the tcp label: "XHTTP" maps to
     * the xhttp label and "grpc" to the tcp label.
     */
    private fun transportSwitchLabel(norm: String): String =
        if (norm.equals("xhttp", ignoreCase = true)) {
            getString(R.string.transport_indicator_xhttp)
        } else {
            getString(R.string.transport_indicator_tcp)
        }

    /**
     * Сообщает, если сохранённый транспорт отличается от запрошенного.
     */
    private fun notifyIfTransportFallbackApplied(requested: String) {
        // With requested "xhttp" and saved "tcp", the toast names both labels; equal values,
        // ignoring case, show nothing.
        val saved = prefs.transportPreference
        if (saved.equals(requested, ignoreCase = true)) return
        Toast.makeText(
            this,
            getString(
                R.string.transport_server_fallback_notice,
                transportSwitchLabel(requested),
                transportSwitchLabel(saved),
            ),
            Toast.LENGTH_LONG,
        ).show()
    }

    /**
     * The listener is detached before views are removed, and the id-to-host map is cleared so
     * stale radio ids map to no host.
     */
    private fun rebuildVpnNodeRadiosUi() {
        binding.tvEgressPoolLabel.visibility = View.GONE
        binding.rgVpnNode.visibility = View.GONE
        binding.rgVpnNode.setOnCheckedChangeListener(null)
        binding.rgVpnNode.removeAllViews()
        vpnHostByRadioId.clear()
    }

    private fun syncTransportToggle() {
        // Выбор транспорта на этом экране скрыт.
        binding.tvTransportLabel.visibility = View.GONE
        binding.rgTransport.visibility = View.GONE
        binding.rgTransport.setOnCheckedChangeListener(null)
    }

    /**
     * Both pickers are cleared together; the failure handlers of the switch paths call this to
     * return the UI to its hidden state.
     */
    private fun syncVpnNodeRadios() {
        rebuildVpnNodeRadiosUi()
        syncTransportToggle()
    }

    /**
     * An invalid IPv4 throws before any preference is touched. After that, the manual pin is
     * cleared and the normalized host stored as the outbound hint before the config fetch, so the
     * fetch and the next start see the new host.
     */
    private suspend fun applyOutboundNodeChange(newHost: String) {
        val selectedHost = VpnApiMetadataMerge.normalizeOutboundHintIpv4(newHost)
            ?: throw IllegalStateException("Некорректный IPv4 узла из списка.")
        val endpointPinnedBefore = prefs.manualEndpointPinned
        prefs.manualEndpointPinned = false
        prefs.lastOutboundHostHint = selectedHost
        val requestedTransport = "xhttp"
        prefs.lastRequestedTransport = requestedTransport
        SessionRuntimeLog.log(
            applicationContext,
            "pre-fix",
            "E1",
            "InfoActivity.applyOutboundNodeChange",
            "outbound_node_switch_start",
            mapOf(
                "host" to selectedHost,
                "transportReq" to requestedTransport,
                "manualPinnedBefore" to endpointPinnedBefore.toString(),
            ),
        )
        // Any of the four signals counts as running, and it is read before any stop, so it records
        // the state the user started from.
        val wasRunning = prefs.vpnActiveFlag ||
            vpnManager.isConnected.value ||
            vpnManager.isConnecting.value ||
            isOurVpnServiceRunning()
        // Tracks whether the retry path already stopped the VPN, so the restart block below does
        // not stop it a second time.
        var stopSent = false
        try {
            try {
                ensureConfigOnDisk()
            } catch (e: Throwable) {
                // При активном VPN сетевая ошибка может быть вызвана самим туннелем: останавливаем и повторяем.
                if (wasRunning && isLikelyNetworkError(e)) {
                    VpnSecureLog.w(
                        "InfoActivity outbound_node fetch retry after stopVpn: ${e::class.java.simpleName} ${e.message?.take(200)}",
                        prefs.userUuid,
                    )
                    vpnManager.stopVpn()
                    stopSent = true
                    // The 1.8 s pause lets the stopped tunnel go down before the retry; a failed
                    // retry is not caught here and goes to the outer handler.
                    delay(1_800)
                    ensureConfigOnDisk()
                } else {
                    // Non-network errors, and any error while the VPN was down, go straight to the
                    // outer handler.
                    throw e
                }
            }
            notifyIfTransportFallbackApplied(requestedTransport)
            clearMergedConfigCacheForFreshStart()
            // One-shot flag that tells the next start to skip its transport consistency check
            // after this deliberate change.
            prefs.skipTransportConsistencyCheckOnce = true

            // When the VPN was down, the new config is only saved; nothing is started.
            if (wasRunning) {
                if (!stopSent) {
                    vpnManager.stopVpn()
                    delay(1_800)
                }
                // A non-null intent means permission is not granted yet; the launcher's result
                // reaches onVpnPermissionResult, which performs the start.
                val prepare = VpnService.prepare(this)
                if (prepare != null) {
                    vpnPermissionLauncher.launch(prepare)
                } else {
                    startVpnAfterTransportChange()
                }
            }
            val persistedHostHint = prefs.lastOutboundHostHint.orEmpty()
            SessionRuntimeLog.log(
                applicationContext,
                "pre-fix",
                "E1",
                "InfoActivity.applyOutboundNodeChange",
                "outbound_node_switch_ok",
                mapOf("hintAfter" to persistedHostHint),
            )
        } catch (e: Exception) {
            // Cancellation leaves without a toast or a UI resync.
            if (e is CancellationException) return
            VpnSecureLog.w(
                "InfoActivity outbound_node switch failed: ${e::class.java.simpleName} ${e.message?.take(300)}",
                prefs.userUuid,
            )
            syncVpnNodeRadios()
            // IllegalStateException messages are the user-facing texts thrown in this class; a
            // blank message and every other exception go through ApiErrorRu.
            val msg = when (e) {
                is IllegalStateException -> e.message?.takeIf { it.isNotBlank() } ?: ApiErrorRu.fromException(e)
                else -> ApiErrorRu.fromException(e)
            }
            Toast.makeText(this, getString(R.string.transport_switch_failed, msg), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Follows the same fetch, retry, restart and error path as applyOutboundNodeChange, but starts
     * by normalizing the requested transport and does not touch the host hint.
     */
    private suspend fun applyTransportChange(newTransport: String) {
        val requestedTransport = EffectiveTransport.normalizedUserChoice(newTransport)
        prefs.lastRequestedTransport = requestedTransport
        val endpointPinnedBefore = prefs.manualEndpointPinned
        prefs.manualEndpointPinned = false
        SessionRuntimeLog.log(
            applicationContext,
            "pre-fix",
            "E_TR",
            "InfoActivity.applyTransportChange",
            "transport_switch_start",
            mapOf(
                "requested" to requestedTransport,
                "manualPinnedBefore" to endpointPinnedBefore.toString(),
            ),
        )
        // Read before any stop, as in the node switch.
        val wasRunning = prefs.vpnActiveFlag ||
            vpnManager.isConnected.value ||
            vpnManager.isConnecting.value ||
            isOurVpnServiceRunning()
        var stopSent = false
        try {
            try {
                ensureConfigOnDisk()
            } catch (e: Throwable) {
                // A network error while the VPN was up triggers one stop, a 1.8 s wait and one
                // retry; anything else is rethrown.
                if (wasRunning && isLikelyNetworkError(e)) {
                    VpnSecureLog.w(
                        "InfoActivity transport fetch retry after stopVpn: ${e::class.java.simpleName} ${e.message?.take(200)}",
                        prefs.userUuid,
                    )
                    vpnManager.stopVpn()
                    stopSent = true
                    delay(1_800)
                    ensureConfigOnDisk()
                } else {
                    throw e
                }
            }
            notifyIfTransportFallbackApplied(requestedTransport)
            clearMergedConfigCacheForFreshStart()
            prefs.skipTransportConsistencyCheckOnce = true

            // Skips the stop when the retry path already sent one.
            if (wasRunning) {
                if (!stopSent) {
                    vpnManager.stopVpn()
                    delay(1_800)
                }
                val prepare = VpnService.prepare(this)
                if (prepare != null) {
                    vpnPermissionLauncher.launch(prepare)
                } else {
                    startVpnAfterTransportChange()
                }
            }
            val persistedTransportAfter = prefs.transportPreference
            SessionRuntimeLog.log(
                applicationContext,
                "pre-fix",
                "E_TR",
                "InfoActivity.applyTransportChange",
                "transport_switch_ok",
                mapOf("transportSaved" to persistedTransportAfter),
            )
        } catch (e: Exception) {
            // Cancellation leaves without a toast or a UI resync.
            if (e is CancellationException) return
            VpnSecureLog.w(
                "InfoActivity transport switch failed: ${e::class.java.simpleName} ${e.message?.take(300)}",
                prefs.userUuid,
            )
            syncVpnNodeRadios()
            val msg = when (e) {
                is IllegalStateException -> e.message?.takeIf { it.isNotBlank() } ?: ApiErrorRu.fromException(e)
                else -> ApiErrorRu.fromException(e)
            }
            Toast.makeText(this, getString(R.string.transport_switch_failed, msg), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the activity is
     * constructed, which is before it reaches STARTED as the result API requires.
     */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(), InfoMainResultListener(this, 0)::onActivityResult,
    )

    /**
     * RESULT_OK starts the VPN in lifecycleScope; any other code, such as a denied dialog, only
     * shows a toast.
     */
    private fun onVpnPermissionResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            lifecycleScope.launch { startVpnAfterTransportChange() }
        } else {
            Toast.makeText(this, "Без разрешения VPN подключение невозможно", Toast.LENGTH_SHORT).show()
        }
    }

    /** Entry points of [InfoClickListener] and [InfoMainResultListener]. */
    companion object {
        /**
         * Each entry point takes the activity explicitly and ignores the view, so the listeners
         * need no reference to the private methods.
         */
        @JvmStatic fun onBackClick(activity: InfoActivity, view: View?) = activity.finish()
        @JvmStatic fun openTelegramChat(activity: InfoActivity, view: View?) = activity.openTelegramChat()
        @JvmStatic fun sendSupportEmail(activity: InfoActivity, view: View?) = activity.sendSupportEmail()
        @JvmStatic fun openPrivacyPolicy(activity: InfoActivity, view: View?) = activity.openPrivacyPolicy()
        @JvmStatic fun openPaymentPage(activity: InfoActivity, view: View?) = activity.openPaymentPage()
        @JvmStatic fun onLogoutClick(activity: InfoActivity, view: View?) = activity.onLogoutClick()
        @JvmStatic fun handleVpnPermissionResult(activity: InfoActivity, result: ActivityResult) = activity.onVpnPermissionResult(result)
    }

    private fun openTelegramChat() {
        TelegramLinkOpener.openPublicChat(this, "example_channel")
    }

    /**
     * Four colors from left to right: the first two opaque and the last two fully transparent,
     * shown by alpha 00. On Q and later the stops 0, 0.4, 0.72 and 1 keep it solid to 40 percent
     * and fade out by 72 percent; earlier versions keep the constructor's even spacing.
     */
    private fun applyLogoAccentGradient() {
        val startColor = 0xFFFDBC4D.toInt() // #fdbc4d
        val midStartColor = 0xFFFDBC4D.toInt() // #fdbc4d
        val endColor = 0x00FDBC4D // #fdbc4d, прозрачный
        val toColor = 0x00FDBC4D // #fdbc4d, прозрачный
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startColor, midStartColor, endColor, toColor),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            gradient.setColors(
                intArrayOf(startColor, midStartColor, endColor, toColor),
                floatArrayOf(0f, 0.4f, 0.72f, 1f),
            )
        }
        binding.tvInfoTitleAccent.background = gradient
    }

    private fun sendSupportEmail() {
        val to = "support@mail.example"
        val uri = Uri.parse("mailto:$to")
        // ACTION_SENDTO with a mailto URI restricts matching apps to mail handlers, and the
        // chooser lets the user pick one.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = uri
        }
        try {
            startActivity(Intent.createChooser(intent, null))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Нет приложения для почты", Toast.LENGTH_SHORT).show()
        }
    }

    private fun openPrivacyPolicy() {
        startActivity(Intent(this, PrivacyPolicyActivity::class.java))
    }

    private fun openPaymentPage() {
        // The uuid may be null here; it is passed on as is.
        PaymentWebLauncher.open(this, null, prefs.userUuid)
    }

    /**
     * Failures in the VPN stop and in remote deactivation are swallowed, so the local logout and
     * navigation always run.
     */
    private fun onLogoutClick() {
        lifecycleScope.launch {
            try {
                vpnManager.stopVpn(false)
            } catch (_: Throwable) {
            }

            try {
                repository.deactivateCurrentDeviceForPayApi()
            } catch (_: Throwable) {
            }

            viewModel.logout()

            val intent = Intent(this@InfoActivity, ActivationActivity::class.java)
            // CLEAR_TASK together with NEW_TASK drops the back stack, and finishAffinity also
            // finishes the activities of this task, so back cannot return to signed-in screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            finishAffinity()
        }
    }
}
