/*
 * Controls the VPN tunnel from the app side. It stores the user's profile as files under the app's
 * "mivano" directory, starts and stops MivanoVpnService with the chosen tunnel mode and app list,
 * and reports state through StateFlows. A successful start sets the connecting state and starts a
 * one-second loop on the main-looper Handler. That loop keeps CoreClient's status link open, and
 * each status it reports moves the flows to connected or disconnected and updates the speed
 * notification. A change of mode or app list stops the tunnel at once and posts a delayed restart
 * on the same Handler, with prefs' VPN-active flag shared between the two steps. The time of the
 * last stop is kept in the companion, so a start soon after a stop first waits out a short pause.
 */
package com.mivano.vpn

import android.content.Context
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.mivano.data.ApiClient
import com.mivano.data.SubscriptionRepository
import com.mivano.data.VlessEndpointRotation
import com.mivano.data.sanitizeUserConfigPayloadFromApi
import com.mivano.debug.AgentDebugLog
import com.mivano.debug.Debug180ee6Log
import com.mivano.debug.Ve892DiagLog
import com.mivano.debug.VpnPowerDiagLog
import com.mivano.utils.Constants
import com.mivano.utils.Debug7ceeaLog
import com.mivano.utils.OffLog
import com.mivano.utils.PreferencesManager
import com.mivano.utils.VpnSecureLog
import com.mivano.utils.VpnServicePresence
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * State is kept per instance, except the last-stop timestamp, its lock and the deactivation scope,
 * which live in the companion and are shared by every instance.
 */
class VpnManager(private val context: Context) {
    private val appContext = context.applicationContext
    private val prefs = PreferencesManager(context)
    /**
     * Both the deferred restart and the core status loop are posted here, so they run on the main
     * thread, one after the other.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    /** Отложенный перезапуск VPN после смены политики (списка приложений / режима). */
    private var scheduledReconnectRunnable: Runnable? = null

    /** Время (wall clock) последнего запланированного переподключения из-за смены политики. */
    @Volatile
    var lastPolicyReconnectWallMs: Long = 0L
        private set

    /**
     * isConnecting becomes true only after a successful start and becomes false when the core
     * reports running, on a failed start, or on stop. isConnected changes only through
     * markConnectedFromService, markDisconnectedFromService and stopVpn.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected
    private val _isConnecting = MutableStateFlow(false)
    val isConnecting: StateFlow<Boolean> = _isConnecting
    private val _uploadSpeed = MutableStateFlow(0L)
    val uploadSpeed: StateFlow<Long> = _uploadSpeed
    private val _downloadSpeed = MutableStateFlow(0L)
    val downloadSpeed: StateFlow<Long> = _downloadSpeed
    /** Status of the running core, from its command server. */
    private val coreClient = CoreClient()
    /** Start time of the connecting state, for [CORE_STATUS_START_GRACE_MS]. */
    private var connectingSinceMs = 0L
    /**
     * Keeps the core status connection each second while connecting or while the VPN flag is on (a
     * core reload closes it); a start whose :vpn service is gone after the grace ends disconnected.
     */
    private val coreStatusConnectRunnable = object : Runnable {
        // Example: connecting began at elapsed 10_000 ms, and this tick runs at 15_500. That is
        // 5_500 ms, over the 5_000 grace, so if no VPN process or service is alive the state goes
        // to disconnected and the loop is not posted again. The loop also ends once connecting is
        // false and the active flag is off.
        override fun run() {
            if (!_isConnecting.value && !prefs.vpnActiveFlag) return
            if (_isConnecting.value && SystemClock.elapsedRealtime() - connectingSinceMs > CORE_STATUS_START_GRACE_MS &&
                !VpnServicePresence.isVpnProcessOrServiceAlive(appContext)
            ) {
                markDisconnectedFromService()
                return
            }
            coreClient.connect(Constants.GRPC_PORT)
            // Reposting itself is what keeps the loop going; stopVpn removes the pending post.
            reconnectHandler.postDelayed(this, 1000L)
        }
    }

    init {
        // getMivanoDir also creates the directory on every call, so later file access works even
        // if the directory was removed after construction.
        getMivanoDir().mkdirs()
    }

    private fun getMivanoDir(): File {
        val dir = File(appContext.filesDir, "mivano")
        dir.mkdirs()
        return dir
    }

    /**
     * Cancels only the deferred policy restart; the core status loop is left running.
     */
    private fun cancelScheduledVpnReconnect() {
        scheduledReconnectRunnable?.let { reconnectHandler.removeCallbacks(it) }
        scheduledReconnectRunnable = null
    }

    /**
     * Uses wall-clock time, not elapsedRealtime, so any code reading lastPolicyReconnectWallMs
     * must compare it with System.currentTimeMillis.
     */
    private fun markPolicyReconnectForProbeGrace() {
        lastPolicyReconnectWallMs = System.currentTimeMillis()
    }

    /**
     * Any restart already pending is replaced. Example: policy changes at t=0 and t=1000 with the
     * default delay give one start at t=2800, not two.
     */
    private fun scheduleVpnReconnectAfterPolicyChange(delayMs: Long = 1800L) {
        cancelScheduledVpnReconnect()
        markPolicyReconnectForProbeGrace()
        // Only called when the tunnel was active; the policy stopVpn() cleared the flag, so it is
        // set again and only a user stop before the run clears it.
        prefs.setVpnActiveFlagSync(true)
        // The check skips the start only when the flag is off and the flows show neither connected
        // nor connecting. That happens when the flag was cleared after scheduling.
        val run = Runnable {
            scheduledReconnectRunnable = null
            if (!prefs.vpnActiveFlag && !_isConnected.value && !_isConnecting.value) {
                OffLog.i(TAG, "VE973: skip deferred startVpn — user already stopped")
                return@Runnable
            }
            OffLog.i(TAG, "H238: отложенный startVpn после смены политики (delay=${delayMs}ms)")
            // Uses the variant that does not cancel, because this runnable is itself the scheduled
            // one. Failures are only logged and never retried. Of them, only
            // ForegroundServiceFailed touches the flows, by clearing isConnecting.
            when (val r = startVpnInternalSkipReconnectCancel()) {
                is VpnStartResult.Success -> Unit
                is VpnStartResult.NoConfig ->
                    OffLog.w(TAG, "H238: отложенный start — NoConfig")
                is VpnStartResult.VpnPermissionPending ->
                    OffLog.w(TAG, "H238: отложенный start — нужен prepare()")
                is VpnStartResult.ForegroundServiceFailed ->
                    OffLog.w(TAG, "H238: отложенный start — ${r.message}")
            }
        }
        scheduledReconnectRunnable = run
        reconnectHandler.postDelayed(run, delayMs)
    }

    /**
     * The input passes through three steps in turn: sanitizing, the dl-H2 profile step, and
     * replacing the outbound server using the cached endpoints. Only the result is written to disk
     * and to prefs.vpnConfig. Any exception returns false.
     */
    fun loadConfig(configOrLink: String): Boolean = try {
        val cleaned = configOrLink.sanitizeUserConfigPayloadFromApi(null)
        val withDlH2 = ensureVlessXhttpTlsProfileHasDlH2(cleaned)
        val outbound = VlessEndpointRotation.replaceObsoleteOutboundServerInProfile(
            withDlH2,
            prefs.vpnEndpointsCached(),
        )
        // The final text is compared with the trimmed input, so a change made by any of the three
        // steps, not only the endpoint replacement, writes this log line.
        if (outbound != configOrLink.trim()) {
            VpnSecureLog.i(
                "VPN_REPLACE_OUTBOUND: → (NODE_B edge migration)",
                prefs.userUuid,
            )
        }
        val mivanoDir = getMivanoDir()
        // The raw write and the JSON delete happen together under the shared config lock, so the
        // directory never holds an older JSON file next to the new raw text.
        synchronized(Constants.mivanoConfigIoLock) {
            File(mivanoDir, Constants.MIVANO_CONFIG_RAW).writeText(outbound)
            File(mivanoDir, Constants.MIVANO_CONFIG_JSON).delete()
        }
        prefs.vpnConfig = outbound
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    private fun applySplitTunneling() {
        // Ничего не делает: режим и список приложений передаются в сервис при старте.
    }

    /**
     * Called only by the deferred restart. The public startVpn first cancels any pending restart,
     * so a manual start is not followed by a second one.
     */
    private fun startVpnInternalSkipReconnectCancel(): VpnStartResult =
        startVpnBody()

    fun startVpn(): VpnStartResult {
        cancelScheduledVpnReconnect()
        return startVpnBody()
    }

    /** Дописывает строку JSON с отладочной записью H53 в debug-d360ca.log; ошибки игнорируются. */
    private fun appendH53DebugLog(message: String, data: Map<String, String>) {
        try {
            val root = JSONObject()
            root.put("sessionId", "d360ca")
            root.put("timestamp", System.currentTimeMillis())
            root.put("hypothesisId", "H53")
            root.put("location", "VpnManager.startVpn")
            root.put("message", message)
            val dataJson = JSONObject()
            for ((key, value) in data) {
                dataJson.put(key, value)
            }
            root.put("data", dataJson)
            File(appContext.filesDir, "debug-d360ca.log").appendText(root.toString() + "\n")
        } catch (_: Exception) {
        }
    }

    /**
     * The steps run in order: config check, VPN permission check, cooldown pause, prefs flush,
     * service start, then the connecting state and status loop. Only the Success result sets
     * isConnecting to true.
     */
    private fun startVpnBody(): VpnStartResult {
        val dir = getMivanoDir()
        // Only checks that either file exists, not what it contains, so an empty file still counts
        // as a config.
        val hasConfig = File(dir, Constants.MIVANO_CONFIG_RAW).exists() ||
            File(dir, Constants.MIVANO_CONFIG_JSON).exists()
        OffLog.i(
            TAG,
            "startVpn: mode=${prefs.vpnMode} selectedApps=${prefs.selectedApps.size} hasConfig=$hasConfig",
        )
        AgentDebugLog.log(
            appContext,
            "H2",
            "VpnManager.startVpn",
            "enter",
            mapOf(
                "hasConfig" to hasConfig.toString(),
                "dir" to dir.absolutePath,
            ),
        )
        AgentDebugLog.logSyncFile(
            appContext,
            "H45",
            "VpnManager.startVpn",
            "enter_sync",
            mapOf("hasConfig" to hasConfig.toString()),
            runId = "post-fix",
        )
        if (!hasConfig) {
            appendH53DebugLog("no_config", mapOf("dir" to dir.absolutePath))
            OffLog.w(TAG, "H53 startVpn fail: NoConfig")
            VpnPowerDiagLog.log(
                appContext,
                "H-ON",
                "VpnManager.startVpn",
                "start_fail_no_config",
                mapOf("dir" to dir.absolutePath.takeLast(64)),
            )
            return VpnStartResult.NoConfig
        }
        // Проверка системного разрешения VPN на контексте приложения.
        val prepareIntent = VpnService.prepare(appContext)
        AgentDebugLog.logSyncFile(
            appContext,
            "H50",
            "VpnManager.startVpn",
            "prepare_result",
            mapOf("needs_system_dialog" to (prepareIntent != null).toString()),
            runId = "post-fix",
        )
        if (prepareIntent != null) {
            appendH53DebugLog(
                "vpn_prepare_pending",
                mapOf("note" to "VpnService.prepare returned non-null on appContext"),
            )
            OffLog.w(TAG, "H53 startVpn fail: VpnPermissionPending (prepare returned intent)")
            VpnPowerDiagLog.log(
                appContext,
                "H-ON",
                "VpnManager.startVpn",
                "start_fail_permission",
            )
            return VpnStartResult.VpnPermissionPending
        }
        applySplitTunneling()
        // Runs before the flush and the service start and can block the calling thread for up to
        // POST_STOP_OEM_PAUSE_MS.
        pauseAfterRecentVpnStopForOem()
        // A false commit is only logged, and the start goes on anyway.
        if (!prefs.flushVpnTransportAndConfigForVpnSubprocessCommit()) {
            OffLog.w(TAG, "VPN start: flush transport/vpn_config commit=false — процесс :vpn может увидеть устаревшие prefs")
        }
        try {
            AgentDebugLog.log(
                appContext,
                "H2",
                "VpnManager.startVpn",
                "before_startForegroundService",
                emptyMap(),
            )
            val tunnelMode = prefs.resolveAndroidTunnelVpnModeVe889()
            // HashSet copies the current selection, so the service and the snapshot see one fixed
            // set even if selectedApps changes later.
            val perApp = HashSet(prefs.selectedApps)
            Ve892DiagLog.log(
                appContext,
                "vpn_mode",
                "vpn_start_tunnel",
                mapOf(
                    "tunnelMode" to tunnelMode,
                    "prefsMode" to prefs.vpnMode,
                    "selectedApps" to perApp.size.toString(),
                    "ve811" to prefs.isPayApiTelegramFullXhttpVe811Effective().toString(),
                    "ve890_expand" to prefs.shouldExpandPerAppForVe811TelegramUploadVe890().toString(),
                ),
            )
            // This only writes a diagnostic file. writePerAppSelectionSnapshot catches its own
            // failures, so they cannot stop the start.
            writePerAppSelectionSnapshot(tunnelMode, perApp)
            MivanoVpnService.start(
                appContext,
                dir.absolutePath,
                tunnelMode,
                perApp,
                prefs.transportPreference,
                prefs.vpnConfig?.length ?: -1,
            )
            AgentDebugLog.log(
                appContext,
                "H2",
                "VpnManager.startVpn",
                "after_startForegroundService",
                emptyMap(),
            )
        } catch (e: Exception) {
            AgentDebugLog.log(
                appContext,
                "H2",
                "VpnManager.startVpn",
                "start_service_exception",
                mapOf(
                    "class" to e.javaClass.name,
                    "msg" to (e.message?.take(300) ?: ""),
                ),
            )
            e.printStackTrace()
            // Only isConnecting is reset here; isConnected keeps whatever value it had before the
            // start.
            _isConnecting.value = false
            appendH53DebugLog(
                "foreground_service_failed",
                mapOf(
                    "class" to e.javaClass.name,
                    "msg" to (e.message?.take(400) ?: ""),
                ),
            )
            OffLog.e(TAG, "H53 startVpn fail: ForegroundServiceFailed", e)
            return VpnStartResult.ForegroundServiceFailed(e.message)
        }
        _isConnecting.value = true
        // Starts the grace period that coreStatusConnectRunnable measures with the same
        // elapsedRealtime clock.
        connectingSinceMs = SystemClock.elapsedRealtime()
        coreClient.startListening(::onCoreStatus)
        // Removing the callback before posting means that repeated starts run one status loop, not
        // several in parallel.
        reconnectHandler.removeCallbacks(coreStatusConnectRunnable)
        reconnectHandler.post(coreStatusConnectRunnable)
        appendH53DebugLog("success", emptyMap())
        OffLog.i(TAG, "H53 startVpn ok")
        return VpnStartResult.Success
    }

    /**
     * Пишет в файл снимок режима per-app и отсортированного списка пакетов для диагностики.
     */
    private fun writePerAppSelectionSnapshot(tunnelModeRaw: String, selected: Set<String>) {
        runCatching {
            val f = File(getMivanoDir(), "per-app-selection.snapshot")
            // Any mode other than "selected" is recorded as "all".
            val mode = if (tunnelModeRaw == "selected") "selected" else "all"
            val sb = StringBuilder()
            sb.append("mode=").append(mode).append('\n')
            sb.append("count=").append(selected.size).append('\n')
            // Sorting happens before trimming and lowercasing, so the line order follows the raw
            // package strings.
            for (pkg in selected.sorted()) sb.append("pkg=").append(pkg.trim().lowercase(Locale.US)).append('\n')
            f.writeText(sb.toString())
            OffLog.i(TAG, "H240: per-app snapshot write mode=$mode count=${selected.size} path=${f.absolutePath}")
        }.onFailure {
            OffLog.w(TAG, "H240: per-app snapshot write failed: ${it.message}")
        }
    }

    /** Выдерживает паузу, если VPN остановили меньше [POST_STOP_OEM_PAUSE_MS] назад. */
    private fun pauseAfterRecentVpnStopForOem() {
        // A value of 0 means no stop has been recorded yet in this process, so there is no pause.
        val last = synchronized(stopCooldownLock) { lastStopElapsedMs }
        if (last == 0L) return
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - last
        // Example: a stop 300 ms ago gives elapsed 300, which is in range, so the sleep is 600 ms.
        // A stop 1_800 ms ago, as with the default deferred restart, skips the pause. An interrupt
        // ends the sleep early without an error.
        if (elapsed !in 0L until POST_STOP_OEM_PAUSE_MS) return
        val sleep = POST_STOP_OEM_PAUSE_MS - elapsed
        OffLog.i(TAG, "H236: пауза ${sleep}ms после stop перед start (смена списка приложений / TUN)")
        try {
            Thread.sleep(sleep)
        } catch (_: InterruptedException) {
        }
    }

    /**
     * Works even when nothing is running. The state is reset and the stop time is recorded either
     * way, and the backend deactivation is sent only on request.
     */
    fun stopVpn(notifyBackendDeviceDeactivate: Boolean = false) {
        cancelScheduledVpnReconnect()
        run {
            // For the log only: drops this method's own frame, keeps at most 30 callers and cuts
            // the text to 400 characters.
            val stackLine = Throwable()
                .stackTrace
                .drop(1)
                .take(30)
                .joinToString(" <- ") { el ->
                    "${el.className.substringAfterLast('.')}.${el.methodName}:${el.lineNumber}"
                }
                .take(400)
            Debug180ee6Log.append(
                appContext,
                "H2",
                "VpnManager.stopVpn",
                "ui_stop_vpn",
                mapOf(
                    "stack" to stackLine,
                    "notifyUnbind" to notifyBackendDeviceDeactivate.toString(),
                ),
            )
        }
        AgentDebugLog.log(appContext, "H45", "VpnManager.stopVpn", "enter", emptyMap(), runId = "post-fix")
        AgentDebugLog.logSyncFile(appContext, "H45", "VpnManager.stopVpn", "enter_sync", emptyMap(), runId = "post-fix")
        try {
            // Clearing the flag first means a deferred restart or the status loop running after
            // this point sees the tunnel as off.
            prefs.setVpnActiveFlagSync(false)
        } catch (_: Throwable) {
            // Ошибку записи флага игнорируем.
        }
        Debug7ceeaLog.append(
            appContext,
            "H3-STOP",
            "VpnManager.stopVpn",
            "ui_stop_before_service_stop",
            mapOf(
                "notifyUnbind" to notifyBackendDeviceDeactivate.toString(),
            ),
        )
        try {
            MivanoVpnService.stop(appContext)
        } catch (e: Exception) {
            VpnPowerDiagLog.log(
                appContext,
                "H-OFF",
                "VpnManager.stopVpn",
                "stop_fail_exception",
                mapOf("class" to e.javaClass.simpleName, "msg" to (e.message?.take(220) ?: "")),
            )
            AgentDebugLog.log(
                appContext,
                "H45",
                "VpnManager.stopVpn",
                "stop_service_exception",
                mapOf("class" to e.javaClass.name, "msg" to (e.message?.take(300) ?: "")),
                runId = "post-fix",
            )
            e.printStackTrace()
        }
        // This runs even if MivanoVpnService.stop threw, and the StateFlows are reset either
        // way.
        reconnectHandler.removeCallbacks(coreStatusConnectRunnable)
        coreClient.disconnect()
        // The foreground notification service is stopped as a separate step from MivanoVpnService.
        VpnForegroundService.stop(appContext)
        _isConnected.value = false
        _isConnecting.value = false
        _uploadSpeed.value = 0L
        _downloadSpeed.value = 0L
        AgentDebugLog.log(appContext, "H45", "VpnManager.stopVpn", "after", emptyMap(), runId = "post-fix")
        // Runs only when asked for and when a non-blank user UUID is stored. The request runs on
        // the companion IO scope without being awaited, and its errors are only logged.
        if (notifyBackendDeviceDeactivate) {
            val userUuid = prefs.userUuid?.trim()
            if ((userUuid ?: "").isNotEmpty()) {
                payApiDeactivateScope.launch {
                    runCatching {
                        SubscriptionRepository(ApiClient.apiService, prefs).deactivateCurrentDeviceForPayApi()
                    }.exceptionOrNull()?.let { e ->
                        OffLog.w(TAG, "pay_api_deactivate_bg ${e.message?.take(160)}")
                    }
                }
            }
        }
        // Recorded at the very end, so the cooldown pause is measured from when stopVpn finished,
        // not from when it began.
        synchronized(stopCooldownLock) {
            lastStopElapsedMs = SystemClock.elapsedRealtime()
        }
    }

    /**
     * A change is ignored when it would set "selected" with an empty app list, or when the mode is
     * unchanged.
     */
    fun setVpnMode(mode: String) {
        // Режим selected с пустым списком приложений не сохраняем.
        if (mode == "selected" && prefs.selectedApps.isEmpty()) {
            OffLog.w(TAG, "setVpnMode(selected) ignored: selectedApps empty")
            return
        }
        val previous = prefs.vpnMode
        if (previous == mode) return
        // Read before stopVpn clears the flag and the flows, because afterwards all three would
        // show inactive.
        val shouldReconnect = _isConnected.value || _isConnecting.value || prefs.vpnActiveFlag
        prefs.vpnMode = mode
        Ve892DiagLog.log(
            appContext,
            "vpn_mode",
            "set_vpn_mode",
            mapOf(
                "mode" to mode,
                "previous" to previous,
                "selectedApps" to prefs.selectedApps.size.toString(),
                "reconnect" to shouldReconnect.toString(),
            ),
        )
        applySplitTunneling()
        if (shouldReconnect) {
            // Остановка сразу, повторный запуск — с задержкой.
            stopVpn()
            scheduleVpnReconnectAfterPolicyChange()
        }
    }

    /**
     * Always stops, even when inactive. A restart is scheduled only if the tunnel was connected,
     * connecting or flagged active just before the stop.
     */
    fun reconnectVpnIfActiveAfterSelectionSave() {
        val wasActive = _isConnected.value || _isConnecting.value || prefs.vpnActiveFlag
        stopVpn()
        if (wasActive) scheduleVpnReconnectAfterPolicyChange()
    }

    /**
     * Status from the core: a running core marks the tunnel connected and its speeds go to the
     * flows and the speed notification; a stopped core marks it disconnected.
     */
    private fun onCoreStatus(status: CoreStatus) {
        // Connected and disconnected only change on a real transition, so repeated statuses do not
        // restart the notification. Speeds are updated on every running status.
        if (!status.isRunning) {
            if (_isConnected.value) {
                markDisconnectedFromService()
                VpnForegroundService.stop(appContext)
            }
            return
        }
        if (!_isConnected.value) {
            markConnectedFromService()
            VpnForegroundService.start(appContext)
        }
        _uploadSpeed.value = status.uploadSpeed
        _downloadSpeed.value = status.downloadSpeed
        VpnForegroundService.updateSpeed(appContext, status.uploadSpeed, status.downloadSpeed)
    }

    /**
     * Public so that code outside this class can report the connected state too; it sets
     * connecting to false before setting connected to true.
     */
    fun markConnectedFromService() {
        OffLog.i(
            "VpnManager",
            "DBG3c4f21 markConnectedFromService isConnecting=${_isConnecting.value} isConnected=${_isConnected.value}",
        )
        _isConnecting.value = false
        _isConnected.value = true
    }

    /**
     * Unlike stopVpn, this only resets the flows and does not stop any service or the status loop
     * itself.
     */
    fun markDisconnectedFromService() {
        OffLog.w(
            "VpnManager",
            "DBG3c4f21 markDisconnectedFromService isConnecting=${_isConnecting.value} isConnected=${_isConnected.value}",
        )
        _isConnected.value = false
        _isConnecting.value = false
        _uploadSpeed.value = 0L
        _downloadSpeed.value = 0L
        // The stop a policy change caused is reported too; the pending reconnect keeps the flag on.
        if (scheduledReconnectRunnable != null) prefs.setVpnActiveFlagSync(true)
    }

    companion object {
        private const val TAG = "mivano"
        /**
         * H236: минимальный интервал между остановкой VPN и следующим запуском.
         */
        private const val POST_STOP_OEM_PAUSE_MS = 900L
        /** Time the :vpn service has to come up before a start whose core does not answer ends. */
        private const val CORE_STATUS_START_GRACE_MS = 5_000L
        /**
         * Shared by all instances, so a stop through one instance also delays a start made through
         * another.
         */
        @Volatile
        private var lastStopElapsedMs: Long = 0L
        private val stopCooldownLock = Any()
        /** Только для [stopVpn]+деактивация на API: UI не ждёт сеть; [SupervisorJob], чтобы ошибка API не роняла скоуп. */
        private val payApiDeactivateScope =
            CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
