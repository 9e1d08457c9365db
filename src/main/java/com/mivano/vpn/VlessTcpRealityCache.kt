package com.mivano.vpn

import android.content.Context
import android.net.Uri
import com.mivano.debug.Debug180ee6Log
import com.mivano.debug.Debug9cdf15Log
import com.mivano.utils.PreferencesManager
import org.json.JSONObject

object VlessTcpRealityCache {
    /** Minimum length of a vless:// share accepted by [isValidRealityUploadShare]. */
    const val MIN_REALITY_UPLOAD_SHARE_CHARS = 220

    private fun tlsSniFromOutbound(outbound: JSONObject): String =
        outbound.optJSONObject("tls")?.optString("server_name", "") ?: ""

    fun ingest(
        prefs: PreferencesManager,
        share: String?,
        source: String,
        context: Context? = null,
    ): Boolean {
        val t = share?.trim().orEmpty()
        if (!t.startsWith("vless://", ignoreCase = true)) return false
        // This parsed uri is used only to read query values for the debug records below; the
        // validator parses the string on its own.
        val uri = runCatching { Uri.parse(t) }.getOrElse { return false }
        if (!isValidRealityUploadShare(t)) return false
        prefs.setVlessTcpShareCached(t)
        if (context != null) {
            // The SNI is cut to 32 characters. sid and pbk are logged only as lengths, and an
            // absent parameter counts as 0.
            val sni = uri.getQueryParameter("sni")?.take(32).orEmpty()
            val sidLen = uri.getQueryParameter("sid")?.trim()?.length ?: 0
            val pbkLen = uri.getQueryParameter("pbk")?.trim()?.length ?: 0
            Debug180ee6Log.append(
                context = context,
                runId = "VE470-CACHE",
                location = "VlessTcpRealityCache.ingest",
                message = "vless_tcp_cached",
                data = mapOf(
                    "source" to source.take(40),
                    "len" to t.length.toString(),
                    "sni" to sni,
                ),
                hypothesisId = "telegram-upload",
            )
            Debug9cdf15Log.append(
                context = context,
                label = "H3-CACHE",
                location = "VlessTcpRealityCache.ingest",
                message = "vless_tcp_cached",
                data = mapOf(
                    "source" to source.take(40),
                    "len" to t.length.toString(),
                    "sni" to sni,
                    "sid_len" to sidLen.toString(),
                    "pbk_len" to pbkLen.toString(),
                ),
                hypothesisId = "ve470-reality",
            )
        }
        return true
    }

    fun ingestRealityOutboundJson(
        prefs: PreferencesManager,
        outbound: JSONObject?,
        source: String,
        context: Context? = null,
    ): Boolean {
        // A passing validation implies outbound is non-null, so the !! on the next line cannot
        // throw.
        if (!isValidRealityOutboundJson(outbound)) return false
        prefs.setVlessTcpOutboundJsonCached(outbound!!.toString())
        return true
    }

    fun isValidRealityUploadShare(share: String?): Boolean {
        val t = share?.trim().orEmpty()
        if (!t.startsWith("vless://", ignoreCase = true)) return false
        // Shorter shares are rejected here, before any parsing.
        if (t.length < MIN_REALITY_UPLOAD_SHARE_CHARS) return false
        val uri = runCatching { Uri.parse(t) }.getOrElse { return false }
        val type = uri.getQueryParameter("type")?.trim()?.lowercase().orEmpty()
        val security = uri.getQueryParameter("security")?.trim()?.lowercase().orEmpty()
        // Both values are trimmed and lowercased, so "TCP" or "Reality" still pass. A missing
        // parameter becomes empty and fails.
        if (type != "tcp" || security != "reality") return false
        val pbk = uri.getQueryParameter("pbk")?.trim().orEmpty()
        return pbk.isNotEmpty()
    }

    /**
     * Missing keys fall back to "" or false and fail their check. The object must have type
     * "vless" in any case, tls.reality.enabled set to true, and non-empty public_key, uuid and
     * server values.
     */
    fun isValidRealityOutboundJson(outbound: JSONObject?): Boolean {
        if (outbound == null) return false
        if (!outbound.optString("type", "").equals("vless", ignoreCase = true)) return false
        val tls = outbound.optJSONObject("tls") ?: return false
        val reality = tls.optJSONObject("reality") ?: return false
        if (!reality.optBoolean("enabled", false)) return false
        if (reality.optString("public_key", "").isEmpty()) return false
        if (outbound.optString("uuid", "").isEmpty()) return false
        if (outbound.optString("server", "").isEmpty()) return false
        return true
    }

    /** Replaces the host:port of a vless:// share with [dialHost], keeping user info, query and fragment. */
    fun rewriteVlessShareDialHost(share: String, dialHost: String): String {
        val s = share.trim()
        val dial = dialHost.trim()
        if (!s.startsWith("vless://", ignoreCase = true) || dial.isEmpty()) return s
        val uri = runCatching { Uri.parse(s) }.getOrElse { return s }
        val host = dial.substringBefore(':').trim()
        if (host.isEmpty()) return s
        val portFromDial = dial.substringAfter(':', "").trim().toIntOrNull()?.takeIf { it in 1..65535 }
        ?: uri.port.takeIf { it > 0 } ?: 443
        val currentHost = uri.host?.trim().orEmpty()
        val currentPort = uri.port.takeIf { it > 0 } ?: 443
        // If the target is unchanged, the original string is returned without rebuilding it.
        if (currentHost.equals(host, ignoreCase = true) && currentPort == portFromDial) return s
        val userInfo = uri.userInfo?.trim().orEmpty()
        // The rebuilt share needs the part before '@'; without it, the share is left as it is.
        if (userInfo.isEmpty()) return s
        val query = uri.encodedQuery?.let { "?$it" }.orEmpty()
        val fragment = uri.encodedFragment?.let { "#$it" }.orEmpty()
        return "vless://$userInfo@$host:$portFromDial$query$fragment"
    }
}
