package com.mivano.debug

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.mivano.utils.PreferencesManager
import com.mivano.vpn.isPlainTlsVlessXhttpUri
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

/**
 * VPN profile debug helpers (VLESS UUID and XHTTP `dl` extraction, SHA-256 fingerprints, plaintext snapshot).
 * The public dump entry points are currently no-ops.
 */
object VpnProfileSecretsDebug {
    private val gson = Gson()

    private fun extractPlainTlsXhttpDlParam(raw: String): String? {
        val line = raw.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("vless://", ignoreCase = true) } ?: return null
        val uri = runCatching { Uri.parse(line) }.getOrNull() ?: return null
        // Links rejected by isPlainTlsVlessXhttpUri give null rather than "missing".
        if (!isPlainTlsVlessXhttpUri(uri)) return null
        val dl = uri.getQueryParameter("dl")?.trim()?.lowercase(Locale.ROOT) ?: ""
        // An absent or empty `dl` parameter is reported as "missing".
        return if (dl.isEmpty()) "missing" else dl
    }

    private fun extractVlessUuid(raw: String): String? {
        val t = raw.trim()
        if (!t.startsWith("vless://", ignoreCase = true)) return null
        val rest = t.removePrefix("vless://").removePrefix("VLESS://")
        val at = rest.indexOf('@')
        // The check at <= 0 rejects both a missing @ and an empty user part.
        if (at <= 0) return null
        val authority = rest.substring(0, at)
        val userinfo = authority.trim()
        // A trimmed user part is returned only if it is 30 to 40 characters long. A 36-character
        // hyphenated UUID passes, while a 20-character value gives null.
        if (userinfo.length in 30..40) return userinfo
        return null
    }

    private fun mirrorPlaintextSnapshot(context: Context, map: LinkedHashMap<String, String>) {
        runCatching {
            // writeText replaces the file each time, so it holds only the latest map.
            File(context.filesDir, "debug-secrets-snapshot.ndjson").writeText(gson.toJson(map) + "\n")
        }
    }

    private fun sha256HexUtf8(s: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(s.toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { b -> "%02x".format(b) }

    fun dumpLoadedProfile(context: Context, prefs: PreferencesManager, rawProfile: String, source: String) {
        // Intentionally a no-op.
    }

    fun dumpDiskIfNeeded(context: Context, prefs: PreferencesManager, source: String) {
        // Intentionally a no-op.
    }
}
