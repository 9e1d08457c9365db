package com.mivano.utils

import android.content.Context

/** Writes the package name of the system WebView provider to the cache. */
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
