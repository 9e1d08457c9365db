package com.mivano

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.mivano.data.SubscriptionRepository
import com.mivano.data.VlessEndpointRotation
import com.mivano.databinding.ActivityActivationBinding
import com.mivano.debug.AgentDebugLog
import com.mivano.ui.MainViewModel
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.ApiErrorRu
import com.mivano.utils.EffectiveTransport
import com.mivano.utils.PaymentFlowUrls
import com.mivano.utils.PaymentWebLauncher
import com.mivano.utils.PreferencesManager
import com.mivano.utils.TrafficErrorLog
import com.mivano.vpn.VpnManager
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Hilt supplies repository; binding, prefs and vpnManager are set up by hand in onCreate.
 */
@AndroidEntryPoint
class ActivationActivity : Hilt_ActivationActivity() {

    companion object {
        private const val TAG = "lumen"

        // Entry points of ActivationClickListener and ActivationResultListener, each running this
        // screen's own handler.
        @JvmStatic fun onScanButtonClick(activity: ActivationActivity, view: View) = activity.onScanButtonClick()
        @JvmStatic fun onActivateButtonClick(activity: ActivationActivity, view: View) = activity.onActivateButtonClick()
        @JvmStatic fun onPayButtonClick(activity: ActivationActivity, view: View) = activity.onPayButtonClick()
        @JvmStatic fun onScanResult(activity: ActivationActivity, result: ScanIntentResult) = activity.onScanResult(result)
        @JvmStatic fun onCameraPermissionResult(activity: ActivationActivity, granted: Boolean) = activity.onCameraPermissionResult(granted)
    }

    /**
     * Intent extra with a master key to prefill and activate with; the shown code reads it only in
     * onCreate, not in onNewIntent.
     */
    object Extra {
        const val ACTIVATE_KEY = "activate_key"
    }

    /**
     * Assigned only after the payment-forward check in onCreate, so a path that returns before
     * that point must not touch it.
     */
    private lateinit var binding: ActivityActivationBinding
    private lateinit var prefs: PreferencesManager
    private lateinit var vpnManager: VpnManager
    
    @Inject
    lateinit var repository: SubscriptionRepository

    /**
     * Created lazily on first access, which here happens only after a successful activation in
     * activate().
     */
    private val viewModel: MainViewModel by viewModels()

    /**
     * Registered in a field initializer so that it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val scanLauncher = registerForActivityResult(ScanContract(), ActivationResultListener(this, 0)::onActivityResult)

    /**
     * Null or blank scan contents become an empty string and leave the field unchanged; a hit
     * replaces the field text and puts the cursor at its end.
     */
    private fun onScanResult(result: ScanIntentResult) {
        val scanned = result.contents?.trim().orEmpty()
        if (scanned.isNotEmpty()) {
            binding.masterKeyInput.setText(scanned)
            binding.masterKeyInput.setSelection(scanned.length)
        }
    }

    private val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(), ActivationResultListener(this, 1)::onActivityResult
    )

    /**
     * Reached after the camera prompt raised by onScanButtonClick; on grant the scanner opens at
     * once, so the user need not tap again.
     */
    private fun onCameraPermissionResult(granted: Boolean) {
        if (granted) {
            openScanner()
        } else {
            Toast.makeText(
                this,
                "Нужен доступ к камере для сканирования QR",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Steps run in this order: payment forward, view setup, the vpnlumen activation link, the
     * already-activated redirect, link prefill, then the ACTIVATE_KEY extra and the button
     * listeners.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = PreferencesManager(this)
        vpnManager = VpnManager(this)

        // A payment URL is handed on before the layout is inflated, so returning here leaves
        // binding unset while this instance finishes.
        if (maybeForwardPaymentWebViewIntent(intent)) {
            return
        }

        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivityActivationBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root)

        // #region agent log
        AgentDebugLog.logSyncFile(
            applicationContext,
            "A1",
            "ActivationActivity.onCreate",
            "activation_screen_opened",
            mapOf(
                "sessionId" to "21b2b9",
                "runId" to "post-fix",
                "hypothesisId" to "A1",
                "isActivated" to prefs.isActivated.toString(),
                "hasUserUuid" to (!prefs.userUuid.isNullOrBlank()).toString(),
            ),
            "post-fix",
        )
        // #endregion

        val autoKey = intent.getStringExtra(Extra.ACTIVATE_KEY)?.trim()?.takeIf { it.isNotEmpty() }

        // This call runs first and, when it handles the link, stops the already-activated
        // redirect. Like the link's key, an ACTIVATE_KEY extra does not replace the session of an
        // activated device, which goes on to MainActivity.
        if (!tryStartActivationFromAppSuccessLink(intent) && prefs.isActivated && prefs.userUuid?.isNotBlank() == true) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // Проверяем, нет ли ключа в ссылке
        handleIntent(intent)

        // This runs after handleIntent, so the extra's key overwrites any key that a link put in
        // the field before activation starts.
        if (autoKey != null) {
            // #region agent log
            AgentDebugLog.logSyncFile(
                applicationContext,
                "A2",
                "ActivationActivity.onCreate",
                "auto_key_received",
                mapOf(
                    "sessionId" to "21b2b9",
                    "runId" to "post-fix",
                    "hypothesisId" to "A2",
                    "keyLen" to autoKey.length.toString(),
                ),
                "post-fix",
            )
            // #endregion
            binding.masterKeyInput.setText(autoKey)
            binding.masterKeyInput.setSelection(autoKey.length)
            activate(autoKey)
        }

        // Each button gets its own ActivationClickListener instance, told apart by the second
        // argument.
        binding.btnScanQr.setOnClickListener(ActivationClickListener(this, 0))
        binding.activateButton.setOnClickListener(ActivationClickListener(this, 1))
        binding.btnExtendSubscription.setOnClickListener(ActivationClickListener(this, 2))
    }

    /**
     * The permission is requested only when it is not yet granted; the granted path then continues
     * in onCameraPermissionResult.
     */
    private fun onScanButtonClick() {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                openScanner()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
    }

    private fun onActivateButtonClick() {
            // Trimming makes a key of only spaces count as empty, which shows a prompt instead of
            // activating.
            val key = binding.masterKeyInput.text.toString().trim()
            if (key.isEmpty()) {
                Toast.makeText(this, "Введите мастер-ключ", Toast.LENGTH_SHORT).show()
                return
            }
            activate(key)
    }

    private fun onPayButtonClick() {
            // Uses subscription.email first and falls back to userEmail, treating blank values as
            // missing; with neither, or with no stored subscription, a null email goes to the
            // payment page.
            val email = prefs.subscription?.email?.takeIf { it.isNotBlank() }
                ?: prefs.subscription?.userEmail?.takeIf { it.isNotBlank() }
            PaymentWebLauncher.open(this, email = email)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Replacing the stored intent makes later reads of intent see this link rather than
            // the one that first started the screen.
            setIntent(intent)
        }
        // Same order as onCreate: payment forward first, then the direct-activation link, then
        // prefill-only links.
        if (maybeForwardPaymentWebViewIntent(intent)) return
        if (tryStartActivationFromAppSuccessLink(intent)) return
        handleIntent(intent)
    }

    private fun tryStartActivationFromAppSuccessLink(intent: Intent?): Boolean {
        val data = intent?.data ?: return false
        if (!data.scheme.equals("vpnlumen", ignoreCase = true)) return false
        if (!data.host.equals("activate", ignoreCase = true)) return false

        val key = data.getQueryParameter("master_key")?.trim().orEmpty()
        if (key.isEmpty()) return false

        if (prefs.isActivated && !prefs.userUuid.isNullOrBlank()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return true
        }

        binding.masterKeyInput.setText(key)
        binding.masterKeyInput.setSelection(key.length)
        activate(key)
        return true
    }

    /**
     * Forwards only URLs that PaymentFlowUrls accepts, passing the URL both as the payment_url
     * extra and as the intent data, then finishes this screen.
     */
    private fun maybeForwardPaymentWebViewIntent(intent: Intent?): Boolean {
        val url = intent?.dataString?.trim().orEmpty()
        if (url.isEmpty() || !PaymentFlowUrls.isPaymentWebViewUrl(url)) return false
        startActivity(
            Intent(this, PaymentWebViewActivity::class.java).putExtra("payment_url", url).setData(intent?.data)
        )
        finish()
        return true
    }

    private fun handleIntent(intent: Intent?) {
        val data: Uri? = intent?.data
        if (data == null) return
        // Payment URLs are skipped here because the forward step handles them.
        if (PaymentFlowUrls.isPaymentWebViewUrl(data.toString())) return

        // Ключ берём из vless://..., из vpnsecure://activate?key=... или из пути https-ссылки
        // (с фрагментом после #, если он есть)
        val key: String? = when {
            // Scheme and host are compared exactly here, unlike the case-insensitive check in
            // tryStartActivationFromAppSuccessLink; a missing key parameter yields null and leaves
            // the field alone.
            data.scheme == "vpnsecure" && data.host == "activate" -> {
                data.getQueryParameter("key")
            }

            data.scheme == "vless" -> {
                // Полный vless:// линк передаем напрямую в нашу логику активации
                data.toString()
            }

            data.scheme == "https" &&
                (data.host == "lumen-ru.example" || data.host == "lumen.example" || data.host == "pay.lumen.example") -> {
                // For a listed host, a path /ABC/ with fragment xyz gives ABC#xyz, and with no
                // fragment just ABC. Inner slashes stay, so /a/b gives a/b, and an empty path
                // gives null.
                val pathKey = data.path?.trim('/')
                val fragment = data.fragment?.trim().orEmpty()
                when {
                    !pathKey.isNullOrEmpty() && fragment.isNotEmpty() ->
                        "$pathKey#$fragment"
                    !pathKey.isNullOrEmpty() ->
                        pathKey
                    else ->
                        null
                }
            }

            else -> null
        }

        // This only prefills the field; activation waits for the button.
        if (key != null) {
            binding.masterKeyInput.setText(key)
            binding.masterKeyInput.setSelection(key.length)
        }
    }

    /**
     * Accepts every barcode format, with no beep and no saved barcode image; the result returns
     * through scanLauncher.
     */
    private fun openScanner() {
        val options = ScanOptions()
        options.setPrompt("Наведите камеру на QR с мастер-ключом")
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES)
        options.setBeepEnabled(false)
        options.setBarcodeImageEnabled(false)
        scanLauncher.launch(options)
    }

    private fun activate(masterKey: String) {
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed.
        // Exceptions from the try block go to the catch, and finally re-enables the button and
        // hides the progress bar on every exit, early returns included.
        lifecycleScope.launch {
            try {
                // Перед новой активацией останавливаем VPN и сбрасываем прежнюю сессию
                runCatching { vpnManager.stopVpn(false) }
                // A prior session is deactivated on the server, with errors ignored, and all
                // preferences are wiped before the new key is tried, so the old session is gone
                // whatever happens below.
                if (prefs.isActivated) {
                    runCatching { repository.deactivateCurrentDeviceForPayApi() }
                    prefs.clear()
                }

                TrafficErrorLog.logEvent(
                    context = applicationContext,
                    message = "activation_start",
                    data = mapOf(
                        "keyLen" to masterKey.length.toString(),
                        "vpnActiveFlag" to prefs.vpnActiveFlag.toString(),
                        "mirrorCount" to prefs.apiMirrorList.size.toString(),
                    ),
                )
                // #region agent log
                AgentDebugLog.logSyncFile(
                    applicationContext,
                    "A3",
                    "ActivationActivity.activate",
                    "activation_start",
                    mapOf(
                        "sessionId" to "21b2b9",
                        "runId" to "post-fix",
                        "hypothesisId" to "A3",
                        "keyLen" to masterKey.length.toString(),
                    ),
                    "post-fix",
                )
                // #endregion
                binding.activateButton.isEnabled = false
                binding.progressBar.visibility = View.VISIBLE

                // An HTTP or network error thrown here jumps to the catch block; a status other
                // than success falls through to the generic error toast.
                val response = repository.activate(masterKey)
                TrafficErrorLog.logEvent(
                    context = applicationContext,
                    message = "activation_response",
                    data = mapOf(
                        "status" to response.status,
                        "hasUserUuid" to (!response.userUuid.isBlank()).toString(),
                    ),
                )
                // #region agent log
                AgentDebugLog.logSyncFile(
                    applicationContext,
                    "A4",
                    "ActivationActivity.activate",
                    "activation_response",
                    mapOf(
                        "sessionId" to "21b2b9",
                        "runId" to "post-fix",
                        "hypothesisId" to "A4",
                        "status" to response.status,
                        "hasUserUuid" to (!response.userUuid.isBlank()).toString(),
                    ),
                    "post-fix",
                )
                // #endregion

                if (response.status == "success") {
                    val now = System.currentTimeMillis()
                    // The UUID and the current time are saved synchronously, and the result is
                    // checked before any config is fetched; if saving fails, the user stays on
                    // this screen with the button enabled again by finally.
                    val saveOk = prefs.saveActivationSync(response.userUuid, now)
                    // #region agent log
                    AgentDebugLog.logSyncFile(
                        applicationContext,
                        "A5",
                        "ActivationActivity.activate",
                        "activation_prefs_save_result",
                        mapOf(
                            "sessionId" to "21b2b9",
                            "runId" to "post-fix",
                            "hypothesisId" to "A5",
                            "saved" to saveOk.toString(),
                            "isActivatedAfterSave" to prefs.isActivated.toString(),
                            "hasUserUuidAfterSave" to (!prefs.userUuid.isNullOrBlank()).toString(),
                        ),
                        "post-fix",
                    )
                    // #endregion
                    if (!saveOk) {
                        TrafficErrorLog.logEvent(
                            context = applicationContext,
                            message = "activation_prefs_save_failed",
                            data = emptyMap(),
                        )
                        Toast.makeText(
                            this@ActivationActivity,
                            "Не удалось сохранить сессию, попробуйте ещё раз",
                            Toast.LENGTH_SHORT,
                        ).show()
                        return@launch
                    }
                    
                    // The config is always requested with the xhttp transport.
                    // maybeAutoRotateIfBlockedServer may return a different config, and only that
                    // returned one is inspected and loaded.
                    val configUrl = repository.getConfig(response.userUuid, "xhttp")
                    val configForLoad = VlessEndpointRotation.maybeAutoRotateIfBlockedServer(
                        applicationContext,
                        prefs,
                        configUrl,
                    )
                    // The preference is derived from the loaded config and the current preference,
                    // and it is stored before loadConfig, so it is kept even when loading fails.
                    val pref = EffectiveTransport.effectiveFromConfigRaw(
                        configForLoad,
                        prefs.transportPreference,
                    )
                    prefs.transportPreference = pref
                    if (vpnManager.loadConfig(configForLoad)) {
                        TrafficErrorLog.logEvent(
                            context = applicationContext,
                            message = "activation_success",
                            data = mapOf("configLoaded" to "true"),
                        )
                        Toast.makeText(this@ActivationActivity, "Активация успешна!", Toast.LENGTH_SHORT).show()
                        // The subscription load is started before this screen opens MainActivity
                        // and finishes.
                        viewModel.loadSubscription()
                        startActivity(Intent(this@ActivationActivity, MainActivity::class.java))
                        finish()
                    } else {
                        TrafficErrorLog.logEvent(
                            context = applicationContext,
                            message = "activation_config_load_failed",
                            data = emptyMap(),
                        )
                        Toast.makeText(this@ActivationActivity, "Ошибка загрузки конфигурации", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Any status other than exactly success ends here, with nothing saved.
                    Toast.makeText(this@ActivationActivity, "Ошибка активации", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Only a Retrofit HttpException carries an HTTP code; other exceptions log -1. The
                // message goes to TrafficErrorLog cut to 200 characters and to AgentDebugLog in
                // full.
                val httpCode = (e as? HttpException)?.code() ?: -1
                TrafficErrorLog.logEvent(
                    context = applicationContext,
                    message = "activation_exception",
                    data = mapOf(
                        "httpCode" to httpCode.toString(),
                        "errType" to e.javaClass.simpleName,
                        "msg" to (e.message?.take(200) ?: ""),
                    ),
                )
                // #region agent log
                AgentDebugLog.logSyncFile(
                    applicationContext,
                    "A6",
                    "ActivationActivity.activate",
                    "activation_exception",
                    mapOf(
                        "sessionId" to "21b2b9",
                        "runId" to "post-fix",
                        "hypothesisId" to "A6",
                        "httpCode" to httpCode.toString(),
                        "errType" to e.javaClass.simpleName,
                        "msg" to (e.message ?: ""),
                    ),
                    "post-fix",
                )
                // #endregion
                Toast.makeText(this@ActivationActivity, ApiErrorRu.fromException(e), Toast.LENGTH_LONG).show()
                e.printStackTrace()
            } finally {
                binding.activateButton.isEnabled = true
                binding.progressBar.visibility = View.GONE
            }
        }

    }
}
