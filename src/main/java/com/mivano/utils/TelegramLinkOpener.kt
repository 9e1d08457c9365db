package com.mivano.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast

object TelegramLinkOpener {
    private val TELEGRAM_PACKAGES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
    )

    /**
     * MATCH_DEFAULT_ONLY limits matches to activities in CATEGORY_DEFAULT, the same set an
     * implicit startActivity can reach.
     */
    private fun canResolve(context: Context, intent: Intent): Boolean =
        context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null

    /**
     * Intent(base) makes a copy, so setPackage does not alter the caller's intent.
     */
    private fun canResolveAnyTelegramPackage(context: Context, base: Intent): Boolean =
        TELEGRAM_PACKAGES.any { packageName ->
            canResolve(context, Intent(base).apply { setPackage(packageName) })
        }

    private fun openHttpsFallback(context: Context, uri: Uri) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(context, "Не найдено приложение для открытия ссылки", Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Публичный канал/группа: сначала tg://, при неудаче — https://t.me/.
     */
    fun openPublicChat(context: Context, username: String) {
        val handle = username.removePrefix("@").trim()
        // An empty handle returns silently, with no toast and no browser.
        if (handle.isEmpty()) return
        val httpsUri = Uri.parse("https://t.me/$handle")
        val tgUri = Uri.parse("tg://resolve?domain=$handle")
        val tgIntent = Intent(Intent.ACTION_VIEW, tgUri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        if (canResolve(context, tgIntent) || canResolveAnyTelegramPackage(context, tgIntent)) {
            // startActivity can still throw after a positive resolve check; any failure falls back
            // to the web link.
            runCatching { context.startActivity(tgIntent) }.onFailure {
                openHttpsFallback(context, httpsUri)
            }
        } else {
            openHttpsFallback(context, httpsUri)
        }
    }
}
