/*
 * Shows the privacy policy page in a WebView, with a back key that steps through the page history
 * before closing the screen. onCreate enables JavaScript and DOM storage and installs a client
 * whose onPageFinished runs sanitizePrivacyPage and hides the progress bar. It then loads the
 * fixed policy address. The injected script widens the layout, hides payment controls and turns
 * plain-text support-channel mentions into links. onDestroy tears the WebView down, but only once
 * the binding has been set.
 */
package com.mivano

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.mivano.databinding.ActivityPrivacyPolicyBinding
import com.mivano.ui.SystemBarInsets
import com.mivano.utils.WebViewProviderRemember
import androidx.appcompat.app.AppCompatActivity

class PrivacyPolicyActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate; onDestroy checks isInitialized so teardown does not throw if onCreate
     * never reached that assignment.
     */
    private lateinit var binding: ActivityPrivacyPolicyBinding

    companion object {
        private const val PRIVACY_URL = "https://privacy-host.example/privacy-policy"

        /** Entry point of [PaymentPrivacyClickListener]. */
        @JvmStatic fun onBackClicked(activity: PrivacyPolicyActivity, view: View?) = activity.finish()
    }

    // Растягивает контент на всю ширину, скрывает ссылки на оплату и делает ссылки на Telegram кликабельными
    private fun sanitizePrivacyPage() {
        // Matching is by substring on lowercased text: a control is hidden if its label contains
        // the return-to-payment phrase or its href contains pay anywhere. The support regex is
        // global, so test() moves lastIndex past the first match; it is reset to 0 before the
        // exec() loop, otherwise that first mention would be skipped. A failed test() resets
        // lastIndex itself. Each mention becomes an anchor to the same support address that opens
        // in a new window, and the surrounding text is kept as separate text nodes in a span.
        val js = """
(function() {
    var style = document.createElement('style');
    style.innerHTML = `
        html, body { width: 100% !important; max-width: 100% !important; margin: 0 !important; padding: 0 !important; }
        main, article, section, div { max-width: 100% !important; }
    `;
    document.head.appendChild(style);

    var toHide = [];
    var controls = document.querySelectorAll('a, button, [role="button"]');
    for (var i = 0; i < controls.length; i++) {
        var el = controls[i];
        var text = (el.innerText || el.textContent || '').trim().toLowerCase();
        var href = (el.getAttribute('href') || '').toLowerCase();
        if (text.indexOf('вернуться на страницу оплаты') !== -1 || href.indexOf('pay') !== -1) {
            toHide.push(el);
        }
    }
    for (var j = 0; j < toHide.length; j++) {
        toHide[j].style.display = 'none';
    }

    // Делаем Telegram в тексте кликабельным, даже если на сайте он plain-text.
    var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null);
    var nodes = [];
    while (walker.nextNode()) nodes.push(walker.currentNode);
    var tgRegex = /@Supportchannel|@supportchannel|https?:\/\/t\.me\/Supportchannel|https?:\/\/t\.me\/supportchannel/g;
    for (var k = 0; k < nodes.length; k++) {
        var n = nodes[k];
        if (!n.nodeValue || !tgRegex.test(n.nodeValue)) continue;
        tgRegex.lastIndex = 0;
        var span = document.createElement('span');
        var textValue = n.nodeValue;
        var last = 0;
        var m;
        while ((m = tgRegex.exec(textValue)) !== null) {
            var before = textValue.substring(last, m.index);
            if (before) span.appendChild(document.createTextNode(before));
            var raw = m[0];
            var a = document.createElement('a');
            a.textContent = raw;
            a.href = 'https://t.me/Supportchannel';
            a.target = '_blank';
            a.rel = 'noopener noreferrer';
            span.appendChild(a);
            last = m.index + raw.length;
        }
        var tail = textValue.substring(last);
        if (tail) span.appendChild(document.createTextNode(tail));
        n.parentNode.replaceChild(span, n);
    }
    document.body.style.background = '#ffffff';
})();
""".trimIndent()
        // The result callback is null, so the script's return value is ignored; it edits the
        // already loaded DOM, which is why it is only called from onPageFinished.
        binding.webPrivacy.evaluateJavascript(js, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBarInsets.enableEdgeToEdge(this)
        binding = ActivityPrivacyPolicyBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemBarInsets.apply(binding.root)

        // The on-screen back button goes through PaymentPrivacyClickListener, whose documented
        // entry point onBackClicked finishes the activity directly, without walking the WebView
        // history the way the back key does.
        binding.btnBack.setOnClickListener(PaymentPrivacyClickListener(this, 1))

        val webSettings = binding.webPrivacy.settings
        webSettings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            builtInZoomControls = true
            displayZoomControls = false
        }

        // onPageFinished fires for every page loaded in this WebView, including ones reached
        // through links, so the script is injected again on each of them.
        binding.webPrivacy.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                sanitizePrivacyPage()
                binding.progressBar.visibility = View.GONE
            }
        }

        binding.webPrivacy.loadUrl(PRIVACY_URL)
        WebViewProviderRemember.fromUi(this)
    }

    @Deprecated("Deprecated")
    override fun onBackPressed() {
        // After following links inside the policy, back returns to earlier pages first; the screen
        // closes only when there is no history left.
        if (binding.webPrivacy.canGoBack()) {
            binding.webPrivacy.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Loading is stopped and the page is swapped for about:blank before destroy, so no page work
     * continues on a WebView that is being released; super.onDestroy runs last.
     */
    override fun onDestroy() {
        if (::binding.isInitialized) {
            val web = binding.webPrivacy
            web.stopLoading()
            web.onPause()
            web.loadUrl("about:blank")
            web.clearHistory()
            web.removeAllViews()
            web.destroy()
        }
        super.onDestroy()
    }
}
