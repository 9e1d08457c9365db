/*
 * Stores the system WebView provider's package name in a small file in the app's files directory
 * and reads it back. A process whose name contains ":vpn" never writes the file.
 * rememberPackageName overwrites the file with a trimmed, non-empty name. resolveInstalled returns
 * the stored name only if PackageManager still finds it, else the first installed entry of
 * knownProviders, else an empty string.
 */
package com.mivano.utils

import android.content.Context
import android.content.pm.PackageManager
import java.io.File

object WebViewProviderCache {

    private const val FILE_NAME = "webview_provider.pkg"

    /** Known WebView provider packages, tried in this order. */
    private val knownProviders = listOf(
        "com.google.android.webview",
        "com.google.android.webview.beta",
        "com.android.webview",
        "com.huawei.android.webview",
        "com.huawei.webview",
        "com.hihonor.android.webview",
        "com.hihonor.webview",
        "com.android.chrome",
        "com.google.android.apps.chrome",
        "com.huawei.browser",
        "com.hihonor.browser",
    )

    /** Asks PackageManager whether the package is installed on the device. */
    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        // A blank name is rejected before PackageManager is asked.
        if (pkg.isBlank()) return false
        return try {
            // API 33+ needs the PackageInfoFlags overload; older releases take the int flag.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(pkg, 0)
            }
            // Any Throwable, including the not-found exception, counts as not installed.
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Application.getProcessName exists only from API 28, so older devices always get false and
     * never skip the write.
     */
    fun isVpnProcess(): Boolean =
        runCatching {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.app.Application.getProcessName().contains(":vpn")
            } else {
                false
            }
        }.getOrDefault(false)

    /**
     * Main process: writes the result of [android.webkit.WebView.getCurrentWebViewPackage] to the file.
     */
    fun rememberPackageName(context: Context, pkg: String) {
        if (isVpnProcess()) return
        val p = pkg.trim()
        // An empty name leaves any earlier file untouched.
        if (p.isEmpty()) return
        // writeText replaces the whole file; a failed write is silently dropped.
        runCatching { File(context.filesDir, FILE_NAME).writeText(p, Charsets.UTF_8) }
    }

    /**
     * The package from the file while it is still installed, otherwise the first installed one in [knownProviders].
     */
    fun resolveInstalled(context: Context): String {
        // A missing file, a directory at that path or a read error all give an empty string.
        val fromFile =
            runCatching {
                File(context.filesDir, FILE_NAME)
                    .takeIf { it.isFile }
                    ?.readText(Charsets.UTF_8)
                    ?.trim()
            }.getOrNull().orEmpty()
        // A stored name whose package was uninstalled is ignored, and the fixed list is used
        // instead.
        if (fromFile.isNotEmpty() && isPackageInstalled(context, fromFile)) return fromFile
        for (k in knownProviders) {
            if (isPackageInstalled(context, k)) return k
        }
        return ""
    }
}
