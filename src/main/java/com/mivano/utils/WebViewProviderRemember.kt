package com.mivano.utils

import android.content.Context

/** Sistem WebView sağlayıcısının paket adını önbelleğe yazar. */
object WebViewProviderRemember {

    fun fromUi(context: Context) {
        val name =
            runCatching { android.webkit.WebView.getCurrentWebViewPackage()?.packageName?.trim() }
                .getOrNull()
                .orEmpty()
        // A null or failed lookup gives an empty name, which rememberPackageName ignores.
        WebViewProviderCache.rememberPackageName(context, name)
    }
}
