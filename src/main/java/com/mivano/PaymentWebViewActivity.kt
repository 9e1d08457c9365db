package com.mivano

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.mivano.data.PayApiNetworkPicker
import com.mivano.databinding.ActivityPaymentWebviewBinding
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.PaymentFlowUrls
import com.mivano.utils.PaymentWebBypassConfig
import com.mivano.utils.PreferencesManager
import com.mivano.utils.WebViewProviderRemember
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Оплата внутри приложения в отдельной WebView.
 * Запросы к платёжным хостам идут через сеть без VPN.
 */
class PaymentWebViewActivity : AppCompatActivity() {

    @Volatile
    private var capturedPaymentId: String? = null

    /**
     * True only after bindProcessToNetwork succeeded, so unbindPaymentWebClearnetNetwork issues
     * the null binding only when this activity actually bound the process.
     */
    private var clearnetBound = false
    /**
     * Set whenever a network is picked, even if binding fails; shouldInterceptRequest and
     * fetchPaymentResultIssued open connections on it, and null turns interception off.
     */
    private var clearnetNetwork: Network? = null
    private var binding: ActivityPaymentWebviewBinding? = null
    private var closed = false
    /**
     * Set just before a bank activity is started, consumed once by onResume, and cleared by
     * onNewIntent when the returning URL is already a result path.
     */
    private var leftForBankApp = false
    @Volatile
    private var paySessionEmail: String? = null
    /**
     * Ensures at most one status poll per activity instance; it is never reset.
     */
    private var paymentResultPollStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = resolvePaymentUrl(intent)
        // With neither an extra nor a data URI there is nothing to show, so the activity finishes
        // before inflating any layout.
        if (url.isEmpty()) {
            finish()
            return
        }
        // Captures email and invoice id from the starting URL so paymentResultPageUrl can be built
        // even if nothing later supplies them.
        rememberPaySessionFromUrl(url)
        val b = ActivityPaymentWebviewBinding.inflate(layoutInflater)
        binding = b
        SystemBarInsets.enableEdgeToEdge(this)
        setContentView(b.root)
        SystemBarInsets.apply(b.root)
        setSupportActionBar(b.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.payment_toolbar_title)
        b.toolbar.setNavigationOnClickListener(PaymentPrivacyClickListener(this, 0))

        // Settings and the JS bridge must be in place before the first loadUrl, since the bridge
        // name is what the injected hook scripts call.
        configurePaymentWebView(b.webView)
        WebViewProviderRemember.fromUi(this)
        b.webView.webViewClient = paymentWebViewClient()
        b.webView.webChromeClient = paymentWebChromeClient()

        // The spinner covers the wait for a network, which can take a while before anything loads.
        showProgress(true)
        // The first load waits for the bind so its requests leave over the non-VPN network; if no
        // network is found the bind returns false and the page still loads on the default route.
        lifecycleScope.launch {
            bindPaymentWebClearnetNetworkAwait()
            withContext(Dispatchers.Main) {
                // The user may close the screen while the network is awaited, so a finishing
                // activity skips the load.
                if (isFinishing) return@withContext
                b.webView.loadUrl(url)
                logPayNav("A", "onCreate.load", url, "stay_webview")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!leftForBankApp) return
        // Cleared before launching so a second resume does not load the result page again.
        leftForBankApp = false
        lifecycleScope.launch {
            showPaymentResultAfterBankReturn("onResume")
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val url = resolvePaymentUrl(intent)
        if (url.isEmpty()) return
        rememberPaySessionFromUrl(url)
        // A returning result URL is loaded directly below, so the flag is cleared to keep onResume
        // from loading the result page a second time.
        if (PaymentFlowUrls.isPaymentResultPath(PaymentFlowUrls.pathOf(url))) {
            leftForBankApp = false
        }
        // Activation deep links arriving here are dropped and the current page stays.
        if (isVpnActivateDeepLink(url)) {
            logPayNav("B", "onNewIntent.activate_ignored", url, "stay_webview")
            return
        }
        binding?.webView?.loadUrl(url)
        logPayNav("B", "onNewIntent.load", url, "stay_webview")
    }

    override fun onBackPressed() {
        val wv = binding?.webView
        val currentUrl = wv?.url.orEmpty()
        // Outside bank and checkout hosts, back walks the WebView history and only leaves the
        // activity once history is empty.
        if (!PaymentFlowUrls.isLikelyBankWebHost(currentUrl) && !PaymentFlowUrls.isCloudPaymentsHost(currentUrl)) {
            if (wv?.canGoBack() == true) {
                wv.goBack()
            } else {
                super.onBackPressed()
            }
            return
        }
        // На странице банка или CloudPayments «назад» ведёт на страницу результата оплаты.
        lifecycleScope.launch {
            showPaymentResultAfterBankReturn("back")
        }
    }

    override fun onDestroy() {
        // The process binding is released first so the rest of the app is not left on the non-VPN
        // network after this screen is gone.
        unbindPaymentWebClearnetNetwork()
        // Stops loading, blanks the page and clears history before destroy so no page script keeps
        // running during teardown.
        binding?.webView?.apply {
            stopLoading()
            onPause()
            loadUrl("about:blank")
            clearHistory()
            removeAllViews()
            destroy()
        }
        binding = null
        super.onDestroy()
    }

    private suspend fun bindPaymentWebClearnetNetworkAwait(): Boolean {
        // Tries awaitNotVpnNetwork first, then firstInternetNetworkNotVpnTransport; if both give
        // null it returns false and leaves the fields untouched.
        val net = PayApiNetworkPicker.awaitNotVpnNetwork(this, 8_000L)
            ?: PayApiNetworkPicker.firstInternetNetworkNotVpnTransport(this)
            ?: return false
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        clearnetNetwork = net
        // bindProcessToNetwork moves every new socket of the whole process onto this network, not
        // only the WebView's.
        clearnetBound = cm.bindProcessToNetwork(net)
        return clearnetBound
    }

    private fun unbindPaymentWebClearnetNetwork() {
        if (!clearnetBound) return
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.bindProcessToNetwork(null)
        clearnetBound = false
        clearnetNetwork = null
    }

    private fun paymentWebChromeClient(): WebChromeClient = object : WebChromeClient() {
        // Creates a throwaway popup WebView with the same settings; its client moves whatever it
        // tries to load into the main WebView, so the user never sees a second window.
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            // Without a WebViewTransport there is no way to hand back a window, so returning false
            // tells the WebView none was created.
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            val popup = WebView(this@PaymentWebViewActivity)
            configurePaymentWebView(popup)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    val url = request?.url?.toString() ?: return false
                    val consumed = consumeIntoMain(url)
                    // The popup is destroyed once its URL has been moved into the main view.
                    if (consumed) view?.destroy()
                    return consumed
                }

                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    val u = url ?: return false
                    val consumed = consumeIntoMain(u)
                    if (consumed) view?.destroy()
                    return consumed
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                    val u = url ?: return
                    // Also checked on page start, so a load that begins without an override
                    // callback is still moved into the main view.
                    if (u.isNotBlank() && consumeIntoMain(u)) {
                        view?.destroy()
                    }
                }

                // Every branch returns true, so any URL the popup tries is taken over; http(s)
                // goes straight to loadUrl in the main view, and other schemes go through
                // handleUrl.
                private fun consumeIntoMain(url: String): Boolean {
                    return when {
                        url.isPaymentBankOrIntentUrl() -> {
                            handleUrl(binding?.webView, url)
                            true
                        }
                        PaymentFlowUrls.isHttpOrHttps(url) -> {
                            binding?.webView?.loadUrl(url)
                            logPayNav("D", "popup_to_main", url, "stay_webview")
                            true
                        }
                        else -> {
                            handleUrl(binding?.webView, url)
                            true
                        }
                    }
                }
            }
            // Handing the popup to the transport and sending the message is what lets the WebView
            // attach the new window; returning true confirms it was created.
            transport.webView = popup
            resultMsg?.sendToTarget()
            return true
        }
    }

    /**
     * Both shouldOverrideUrlLoading overloads share handleUrl, where true means the WebView must
     * not load the URL itself.
     */
    private fun paymentWebViewClient(): WebViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val url = request?.url?.toString() ?: return false
            return handleUrl(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val u = url ?: return false
            return handleUrl(view, u)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
            // When handleUrl takes over the URL the spinner is not shown; plain http(s) returns
            // false and proceeds normally.
            if (url != null && url.isNotBlank() && handleUrl(view, url)) return
            showProgress(true)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            val u = url ?: return
            // Also unwraps on finish, which covers /app/pay/open pages reached through loadUrl,
            // where no override callback runs.
            val redirectTarget = unwrapPayOpenRedirect(u)
            if (redirectTarget != null) {
                view?.loadUrl(redirectTarget)
                return
            }
            // Hooks are injected only on checkout-host pages and app pay paths, after each page
            // finishes, because a new document loses earlier injected scripts.
            if (isPaymentCloudPaymentsPage(u) || PaymentFlowUrls.isAppPayPath(PaymentFlowUrls.pathOf(u))) {
                injectPaymentDeepLinkHook(view)
                injectPaymentCreateHook(view)
            }
            rememberPaySessionFromUrl(u)
            if (!isFinishing) showProgress(false)
            if (u.isNotBlank()) {
                logPayNav("A", "onPageFinished", u, "stay_webview")
            }
            // On the result page a short JSON summary of the page text, mkCode element and title
            // is read back and sent to logPayNav, cut to 220 characters.
            if (PaymentFlowUrls.isPaymentResultPath(PaymentFlowUrls.pathOf(u)) && view != null) {
                view.evaluateJavascript(
                    "(function(){var t=(document.body&&document.body.innerText)||'';" +
                        "return JSON.stringify({stub:t.indexOf('Вернитесь в приложение')>=0," +
                        "hasMk:!!document.getElementById('mkCode')," +
                        "title:(document.title||'').slice(0,48),len:t.length});})()",
                ) { raw -> logPayNav("H", "payment_result_html", u, (raw ?: "null").take(220)) }
            }
        }

        // Runs off the main thread; returning null lets the WebView fetch the resource on its own.
        override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
            val req = request ?: return null
            val host = req.url.host?.lowercase() ?: return null
            if (!isPaymentBypassHost(host)) return null
            // Checkout hosts are in the bypass lists but are still left to the WebView's own
            // loading.
            if (isPaymentCloudPaymentsHost(host)) return null
            // The request body cannot be read here, so only GETs are fetched again.
            if (!req.method.equals("GET", ignoreCase = true)) return null
            // Without a picked network there is nothing to route through, so interception is
            // skipped.
            val net = clearnetNetwork ?: return null
            return try {
                fetchPaymentResourceViaClearnet(net, req)
            } catch (_: Throwable) {
                null
            }
        }

        // The base implementation cancels the load, so certificate errors stop the page.
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // Продакшен: не обходим TLS
            super.onReceivedSslError(view, handler, error)
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Subresource failures are ignored; only a failed main document shows the error toast.
            if (request?.isForMainFrame != true) return
            if (isFinishing || closed) return
            showPaymentLoadError()
        }

        @Suppress("DEPRECATION")
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            // Legacy overload for older WebView versions; it is only reached with a failing URL.
            if (failingUrl.isNullOrBlank() || isFinishing || closed) return
            showPaymentLoadError()
        }
    }

    private fun configurePaymentWebView(view: WebView) {
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Both window settings are needed for window.open to reach onCreateWindow in
            // paymentWebChromeClient.
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // Third-party cookies are enabled per view because checkout frames on other hosts need
        // their own session cookies.
        cookies.setAcceptThirdPartyCookies(view, true)
        // The name must match the VektorPayBridge references in both hook scripts.
        view.addJavascriptInterface(PaymentJsBridge(), "VektorPayBridge")
    }

    /** Загружает ресурс платёжного хоста через сеть без VPN и отдаёт его WebView. */
    @Throws(IOException::class)
    private fun fetchPaymentResourceViaClearnet(net: Network, request: WebResourceRequest): WebResourceResponse {
        // Network.openConnection sends this socket over net whatever the current process binding
        // is.
        val conn = net.openConnection(URL(request.url.toString())) as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.requestMethod = request.method.takeIf { it.isNotBlank() } ?: "GET"
        conn.instanceFollowRedirects = true
        // The WebView's request headers are copied, but its cookie jar is not, so the Cookie
        // header is added from CookieManager next.
        for ((key, value) in request.requestHeaders) {
            conn.setRequestProperty(key, value)
        }
        val cookies = CookieManager.getInstance()
        cookies.getCookie(request.url.toString())?.let { conn.setRequestProperty("Cookie", it) }
        val code = conn.responseCode
        // Set-Cookie values are written back into CookieManager so later WebView requests carry
        // the same session.
        conn.headerFields.forEach { (k, v) -> if (k.equals("Set-Cookie", true)) v.forEach { cookies.setCookie(request.url.toString(), it) } }
        // For codes of 400 and above the body is in errorStream; if that is null the input stream
        // is used.
        val stream = (if (code >= 400) conn.errorStream else null) ?: conn.inputStream
        // The whole body is read into memory because it is both parsed and served back from a byte
        // stream.
        val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
        val path = request.url.path?.lowercase()
        // A path such as "/api/create-payment" makes the body be scanned for a payment id before
        // the page sees it.
        if ((path ?: "").contains("create-payment")) {
            capturePaymentIdFromCreatePaymentJson(String(bytes, Charsets.UTF_8))
        }
        // For "text/html; charset=windows-1251" mime is "text/html" and encoding "windows-1251";
        // with no Content-Type they fall back to "text/html" and "utf-8".
        val mime = conn.contentType?.substringBefore(';')?.trim().orEmpty().ifBlank { "text/html" }
        val encoding = conn.contentType?.substringAfter("charset=", "")?.substringBefore(';')?.trim().orEmpty().ifBlank { "utf-8" }
        // Multi-valued headers are joined with ", ", and the null key that HttpURLConnection uses
        // for the status line is dropped.
        val headers = conn.headerFields.mapNotNull { (key, values) ->
            if (key != null && key.isNotBlank() && values != null && values.isNotEmpty()) {
                key to values.joinToString(", ")
            } else {
                null
            }
        }.toMap()
        conn.disconnect()
        return WebResourceResponse(
            mime,
            encoding,
            code,
            conn.responseMessage ?: "OK",
            headers,
            ByteArrayInputStream(bytes),
        )
    }

    private fun capturePaymentIdFromCreatePaymentJson(body: String) {
        // A body that is not a JSON object is ignored.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return
        // Precedence is payment_id, then InvoiceId, then invoice_id; {"InvoiceId":" 42 "} stores
        // "42".
        var id = json.optString("payment_id").trim()
        if (id.isEmpty()) {
            id = json.optString("InvoiceId").trim().ifEmpty { json.optString("invoice_id").trim() }
        }
        if (id.isNotEmpty()) {
            capturedPaymentId = id
            logPayNav("F", "create_payment_json", id.take(24), "captured")
        }
        // The confirmation URL may carry an email or invoice id, so it is scanned the same way as
        // loaded URLs.
        val confirmationUrl = json.optString("confirmation_url").trim()
        if (confirmationUrl.isNotEmpty()) {
            rememberPaySessionFromUrl(confirmationUrl)
        }
    }

    private fun resolvePaymentUrl(intent: Intent?): String {
        // The extra wins over the data URI; both are trimmed, and the result is empty when neither
        // is set.
        val fromExtra = intent?.getStringExtra("payment_url")?.trim().orEmpty()
        return if (fromExtra.isNotEmpty()) fromExtra else intent?.dataString?.trim().orEmpty()
    }

    private fun rememberPaySessionFromUrl(urlStr: String) {
        // Fields change only when the parser finds a value, so earlier values survive URLs that
        // lack them, while a found invoice id replaces any earlier capture.
        PaymentFlowUrls.emailFromUrl(urlStr)?.let { paySessionEmail = it }
        PaymentFlowUrls.invoiceIdFromUrl(urlStr)?.let { capturedPaymentId = it }
    }

    internal fun paymentResultPageUrl(): String {
        // The base is read from preferences on each call, and id or email may still be null when
        // passed on.
        val base = PaymentWebBypassConfig.resolvePaymentWebBaseUrl(
            PreferencesManager(applicationContext),
        )
        return PaymentFlowUrls.paymentResultUrl(base, capturedPaymentId, paySessionEmail)
    }

    /** Со страницы банка / NSPK: сразу открываем payment-result (не повторный /pay). */
    private suspend fun showPaymentResultAfterBankReturn(reason: String) {
        // The binding was dropped when the bank app was launched, so it is rebuilt first; the
        // result page loads even if no network is found.
        bindPaymentWebClearnetNetworkAwait()
        val resultUrl = paymentResultPageUrl()
        withContext(Dispatchers.Main) {
            if (isFinishing) return@withContext
            binding?.webView?.loadUrl(resultUrl)
            logPayNav("E", "after_bank.$reason", resultUrl, "load_payment_result")
        }
        // The poll starts only after the result page load has been issued, and only if a payment
        // id is known.
        startPaymentResultStatusPoll()
    }

    private fun startPaymentResultStatusPoll() {
        val id = capturedPaymentId?.trim().orEmpty()
        // Without an id there is nothing to query, and a running or finished poll is never started
        // twice.
        if (id.isEmpty() || paymentResultPollStarted) return
        paymentResultPollStarted = true
        lifecycleScope.launch {
            // At most 15 rounds with a 2-second wait each, about 30 seconds plus request time; if
            // none reports issued the poll ends silently.
            repeat(15) {
                if (!isActive || isFinishing) return@launch
                delay(2_000)
                val issued = withContext(Dispatchers.IO) {
                    fetchPaymentResultIssued(id)
                }
                logPayNav("G", "status_poll", id, if (issued) "issued" else "pending")
                // The first issued answer reloads the result page once and ends the poll.
                if (issued) {
                    withContext(Dispatchers.Main) {
                        if (!isFinishing) {
                            binding?.webView?.loadUrl(paymentResultPageUrl())
                        }
                    }
                    return@launch
                }
            }
        }
    }

    private fun fetchPaymentResultIssued(paymentId: String): Boolean {
        return try {
            val base = PaymentWebBypassConfig.resolvePaymentWebBaseUrl(
                PreferencesManager(applicationContext),
            )
            val url = "$base/api/payment-result-status"
                .toUri()
                .buildUpon()
                .appendQueryParameter("payment_id", paymentId)
                .build()
                .toString()
            // The picked network is used when present; otherwise the connection takes the default
            // route.
            val conn = (clearnetNetwork?.openConnection(URL(url)) ?: URL(url).openConnection()) as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            conn.requestMethod = "GET"
            conn.instanceFollowRedirects = true
            // An error response body is still parsed, so a JSON error reply can still report
            // status.
            val body = if (conn.responseCode >= 400) {
                conn.errorStream?.bufferedReader()?.readText().orEmpty()
            } else {
                conn.inputStream?.bufferedReader()?.readText().orEmpty()
            }
            conn.disconnect()
            val json = JSONObject(body)
            // Either an issued or an ok flag set to true counts as done.
            json.optBoolean("issued", false) || json.optBoolean("ok", false)
        } catch (_: Throwable) {
            false
        }
    }

    private fun handleUrl(view: WebView?, url: String): Boolean {
        unwrapPayOpenRedirect(url)?.let { target ->
            rememberPaySessionFromUrl(target)
            view?.loadUrl(target)
            logPayNav("A", "handleUrl.unwrap", url, "unwrap_to_webview")
            return true
        }
        rememberPaySessionFromUrl(url)
        // Plain http(s) returns false so the WebView keeps loading it in place.
        if (PaymentFlowUrls.isHttpOrHttps(url)) {
            logPayNav("A", "handleUrl.https", url, "stay_webview")
            return false
        }
        // Activation deep links are consumed and dropped rather than opened.
        if (isVpnActivateDeepLink(url)) {
            logPayNav("B", "handleUrl.activate_ignored", url, "stay_webview")
            return true
        }
        // Bank schemes and any other non-http scheme both go to tryOpenExternal; only the log
        // entry differs.
        if (url.isPaymentBankOrIntentUrl()) {
            tryOpenExternal(url, view)
            logPayNav("C", "handleUrl.bank", url, "bank_intent")
            return true
        }
        tryOpenExternal(url, view)
        logPayNav("C", "handleUrl.other_scheme", url, "external")
        return true
    }

    private fun isPaymentCloudPaymentsPage(url: String): Boolean {
        // Unparsable or host-less URLs count as not being a checkout page.
        val host = runCatching { url.toUri().host?.lowercase() }.getOrNull() ?: return false
        return isPaymentCloudPaymentsHost(host)
    }

    /** Поймать create-payment до редиректа на банк. */
    private fun injectPaymentCreateHook(view: WebView?) {
        view?.evaluateJavascript(PAYMENT_CREATE_HOOK_JS, null)
    }

    /** Передаёт банковские ссылки со страницы оплаты в VektorPayBridge вместо нового окна. */
    private fun injectPaymentDeepLinkHook(view: WebView?) {
        view?.evaluateJavascript(PAYMENT_DEEP_LINK_HOOK_JS, null)
    }

    private fun logPayNav(hypothesisId: String, location: String, url: String, detail: String) {
    }

    /** …/app/pay/open?to=… → целевой http(s)-адрес для загрузки в WebView. */
    private fun unwrapPayOpenRedirect(urlStr: String): String? {
        val uri = try {
            urlStr.toUri()
        } catch (_: Throwable) {
            return null
        }
        val path = uri.path.orEmpty()
        // The path check ignores case and matches anywhere in the path.
        if (!path.contains("/app/pay/open", ignoreCase = true)) return null
        val inner = uri.getQueryParameter("to")?.trim().orEmpty()
        return inner.takeIf { it.startsWith("https://", ignoreCase = true) || it.startsWith("http://", ignoreCase = true) }
    }

    private fun isVpnActivateDeepLink(urlStr: String): Boolean {
        val lower = urlStr.lowercase()
        return lower.startsWith("vpnvektorstart://")
    }

    private fun String.isPaymentBankOrIntentUrl(): Boolean {
        val trimmed = trim()
        if (trimmed.startsWith("intent://", ignoreCase = true)) return true
        val scheme = runCatching { trimmed.toUri().scheme?.lowercase() }.getOrNull().orEmpty()
        if (scheme.isEmpty()) return false
        if (scheme in PAYMENT_BANK_SCHEMES) return true
        // Any scheme starting with "bank" that is at least 10 characters long also counts:
        // "bankabcdef" matches, "bankapp" does not.
        return scheme.startsWith("bank") && scheme.length >= 10
    }

    private fun isPaymentBypassHost(host: String): Boolean {
        val h = host.lowercase()
        if (h in PAYMENT_BYPASS_HOSTS) return true
        // Suffix matches need a dot boundary: "x.vendor-one.example" matches,
        // "myvendor-one.example" does not.
        return PAYMENT_BYPASS_SUFFIXES.any { h == it || h.endsWith(".$it") }
    }

    private fun isPaymentCloudPaymentsHost(host: String): Boolean =
        host.lowercase().contains("cloudpayments")

    private fun showProgress(show: Boolean) {
        binding?.progress?.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun showPaymentLoadError() {
        showProgress(false)
        Toast.makeText(this, getString(R.string.payment_failed), Toast.LENGTH_LONG).show()
    }

    private fun showBankAppMissingMessage() {
        Toast.makeText(
            this,
            "Не найдено приложение банка для продолжения оплаты. Выберите другой способ оплаты.",
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun tryOpenExternal(url: String, view: WebView?) {
        // Any exception from parsing or starting an activity ends in the missing-bank toast; the
        // returns inside the inline lambda leave tryOpenExternal itself.
        runCatching {
            if (url.startsWith("intent://", ignoreCase = true)) {
                launchPaymentIntentUri(url, view)
                return
            }
            val uri = url.toUri()
            val scheme = uri.scheme?.lowercase().orEmpty()
            // http(s) handed here is loaded in the WebView rather than sent to another app.
            if (scheme == "http" || scheme == "https") {
                view?.loadUrl(url)
                return
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            if (startPaymentBankIntentWithPackageFallback(intent, url)) return
            showBankAppMissingMessage()
        }.onFailure {
            showBankAppMissingMessage()
        }
    }

    private fun launchPaymentIntentUri(url: String, view: WebView?) {
        val intent = runCatching {
            // BROWSABLE is added and component and selector are cleared, so the parsed intent
            // resolves only through normal browsable matching rather than naming an explicit
            // target.
            Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                addCategory(Intent.CATEGORY_BROWSABLE)
                component = null
                selector = null
            }
        }.getOrNull()

        if (intent == null) {
            showBankAppMissingMessage()
            return
        }

        val scheme = intent.scheme?.lowercase().orEmpty()
        val dataUrl = intent.dataString?.trim().orEmpty()
        // An http(s) intent is kept in the WebView only when its data is on the checkout or app
        // host; otherwise it is treated like a bank link.
        if (scheme == "http" || scheme == "https") {
            if (dataUrl.isNotEmpty() &&
                (PaymentFlowUrls.isCloudPaymentsHost(dataUrl) || PaymentFlowUrls.isMivanoHost(dataUrl))
            ) {
                view?.loadUrl(dataUrl)
                logPayNav("C", "intent.https_in_webview", dataUrl, "stay_webview")
                return
            }
        }

        if (startPaymentBankIntentWithPackageFallback(intent, url)) {
            logPayNav("C", "intent.bank_app", url, "bank_intent")
            return
        }

        // browser_fallback_url is loaded only when it is on the checkout host or a payment WebView
        // URL; any other fallback ends in the toast.
        val fallback = intent.getStringExtra("browser_fallback_url")
        if (!fallback.isNullOrBlank() &&
            (PaymentFlowUrls.isCloudPaymentsHost(fallback) || PaymentFlowUrls.isPaymentWebViewUrl(fallback))
        ) {
            view?.loadUrl(fallback)
            logPayNav("C", "intent.fallback_webview", fallback, "stay_webview")
            return
        }

        showBankAppMissingMessage()
        logPayNav("C", "intent.no_bank_no_market", url, "toast")
    }

    /**
     * Проверка перед открытием: если приложения банка нет — не открывать Market,
     * процесс оплаты остаётся внутри payment WebView.
     */
    private fun startPaymentBankIntentWithPackageFallback(intent: Intent, sourceUrl: String): Boolean {
        // The intent is tried unchanged first; only if nothing resolves are package-pinned copies
        // tried.
        if (startPaymentExternalIntent(intent)) return true
        // LinkedHashSet keeps the intent's own package first, then TINKOFF_PAY_PACKAGES in order,
        // dropping a duplicate.
        val packages = LinkedHashSet<String>()
        intent.`package`?.trim()?.let { if (it.isNotEmpty()) packages.add(it) }
        packages.addAll(TINKOFF_PAY_PACKAGES)
        for (pkg in packages) {
            // Each try uses a copy so the original intent keeps no package between attempts.
            val target = Intent(intent).setPackage(pkg)
            if (startPaymentExternalIntent(target)) return true
        }
        return false
    }

    /**
     * Запуск только если пакет найден на устройстве — избавляет от Market / ERR_UNKNOWN_URL_SCHEME.
     */
    private fun startPaymentExternalIntent(intent: Intent): Boolean {
        return runCatching {
            // Nothing is launched unless some activity resolves for the intent.
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                return false
            }
            // The binding is released before leaving, so this process is back on the default
            // network while away; showPaymentResultAfterBankReturn binds again on return.
            unbindPaymentWebClearnetNetwork()
            // The flag is set before startActivity so the onResume after returning sees it; if
            // startActivity throws, getOrDefault returns false with the flag already set.
            leftForBankApp = true
            startActivity(intent)
            true
        }.getOrDefault(false)
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so each call posts its work
     * to the UI thread.
     */
    inner class PaymentJsBridge {
        @JavascriptInterface
        fun onUrl(url: String) {
            val u = url.trim()
            if (u.isEmpty()) return
            runOnUiThread(PaymentJsBridgeRunnable(u, this@PaymentWebViewActivity))
        }

        @JavascriptInterface
        fun onPaymentId(id: String) {
            val v = id.trim()
            if (v.isEmpty()) return
            runOnUiThread(PaymentJsBridgeRunnable(this@PaymentWebViewActivity, v))
        }
    }

    private fun dispatchUrl(u: String) {
                // Only bank or intent URLs reported by the page are acted on; anything else from
                // the hook is ignored.
                if (u.isPaymentBankOrIntentUrl() || u.startsWith("intent://", ignoreCase = true)) {
                    handleUrl(binding?.webView, u)
                }
    }

    private fun dispatchPaymentId(v: String) {
                // Any id already held is replaced by the one the page reports.
                capturedPaymentId = v
                logPayNav("F", "js.onPaymentId", v.take(24), "captured")
    }

    companion object {
        /** Entry points of [PaymentJsBridgeRunnable] and [PaymentPrivacyClickListener]. */
        @JvmStatic fun dispatchPaymentId(activity: PaymentWebViewActivity, id: String) = activity.dispatchPaymentId(id)
        @JvmStatic fun dispatchUrl(activity: PaymentWebViewActivity, url: String) = activity.dispatchUrl(url)
        /**
         * Finishes the activity whatever view was clicked.
         */
        @JvmStatic fun onNavigationClick(activity: PaymentWebViewActivity, view: View?) = activity.finish()

        /** Перехват create-payment до редиректа на банк. */
        private val PAYMENT_CREATE_HOOK_JS = """
            (function(){
              if(window.__vektorPayCreateHook) return;
              window.__vektorPayCreateHook=true;
              function note(d){
                try{
                  var id=(d&& (d.payment_id||d.InvoiceId||d.invoice_id))||'';
                  if(id&&window.VektorPayBridge&&VektorPayBridge.onPaymentId){
                    VektorPayBridge.onPaymentId(String(id));
                  }
                }catch(e){}
              }
              if(window.fetch){
                var f=window.fetch;
                window.fetch=function(){
                  return f.apply(this,arguments).then(function(r){
                    try{
                      var u=String((arguments[0]&&arguments[0].url)||arguments[0]||'');
                      if(u.indexOf('create-payment')>=0){
                        r.clone().json().then(note).catch(function(){});
                      }
                    }catch(e){}
                    return r;
                  });
                };
              }
            })();
        """.trimIndent()

        /** Банковские ссылки из window.open и кликов передаются в VektorPayBridge.onUrl. */
        private val PAYMENT_DEEP_LINK_HOOK_JS = """
            (function(){
              function isBank(u){
                if(!u) return false;
                u=String(u).toLowerCase();
                if(u.indexOf('http:')===0||u.indexOf('https:')===0) return false;
                return u.indexOf('intent:')===0||u.indexOf('tinkoff')>=0||u.indexOf('tbank')>=0
                  ||u.indexOf('bank1')===0||u.indexOf('sbp:')===0||u.indexOf('sberpay')>=0;
              }
              function notify(u){
                try{ if(isBank(u)&&window.VektorPayBridge) VektorPayBridge.onUrl(String(u)); }catch(e){}
              }
              var o=window.open;
              window.open=function(u,n,s){ notify(u); if(isBank(u)) return null; return o.apply(this,arguments); };
              document.addEventListener('click',function(e){
                var t=e.target;
                for(var i=0;i<6&&t;i++){
                  if(t.tagName==='A'&&t.href){ notify(t.href); if(isBank(t.href)) e.preventDefault(); break; }
                  t=t.parentElement;
                }
              }, true);
            })();
        """.trimIndent()

        /**
         * Tried in this order after the intent's own package when the unpinned intent does not
         * resolve.
         */
        private val TINKOFF_PAY_PACKAGES = listOf(
            "com.idamob.tinkoff.android",
            "ru.tinkoff.mb",
            "ru.tinkoff.tbank",
        )

        /**
         * Exact lowercase host matches; suffix matches are checked separately below.
         */
        private val PAYMENT_BYPASS_HOSTS = setOf(
            "vendor-one.example",
            "vendor-two.example",
            "www.vendor-one.example",
            "www.vendor-two.example",
            "pay.vendor-two.example",
            "cloudpayments.ru",
            "widget.cloudpayments.ru",
            "orders.cloudpayments.ru",
            "static.cloudpayments.ru",
        )

        private val PAYMENT_BYPASS_SUFFIXES = listOf(
            "vendor-one.example",
            "vendor-two.example",
            "cloudpayments.ru",
        )

        /**
         * Compared with the lowercased scheme; schemes not listed here can still match through the
         * bank-prefix length rule.
         */
        private val PAYMENT_BANK_SCHEMES = setOf(
            "tinkoffbank",
            "tbank",
            "bank100000000004",
            "bank110000000005",
            "sberpay",
            "sbp",
            "mirpay",
            "alfabank",
            "vtb",
            "raiffeisen",
            "yoomoney",
            "yandexpay",
        )
    }
}
