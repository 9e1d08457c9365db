package com.mivano.data

import android.content.Context
import android.net.Uri
import com.mivano.data.models.VlessRotateRequest
import com.mivano.data.models.VpnEndpointDto
import com.mivano.utils.Constants
import com.mivano.utils.OffLog
import com.mivano.utils.PreferencesManager
import com.mivano.utils.VpnApiMetadataMerge
import com.mivano.vpn.VlessTcpRealityCache
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Ротация VLESS-endpoint: сервер выдаёт профиль с другим узлом, профиль сохраняется в prefs.
 * Также разбор и замена адреса узла (dial) в профиле.
 */
object VlessEndpointRotation {

    /** Degraded-tunnel rotations in this process, capped by [Constants.VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION]. */
    private val degradedRotatesThisSession = AtomicInteger(0)

    /** Automatic rotations of a blocked server are at most one per this interval. */
    private const val AUTO_ROTATE_MIN_INTERVAL_MS = 60_000L

    /** Server of the first vless:// line, or of the first vless outbound of a sing-box JSON. */
    fun extractOutboundServerFromProfileRaw(raw: String?): String? {
        // Null or blank input becomes an empty string, which has no vless line and ends as null.
        val c = raw?.trim().orEmpty()
        val server = runCatching {
            when {
                // A first outbound without a server key gives optString's empty string, which the
                // blank check below turns into null.
                c.startsWith("{") -> vlessOutbounds(JSONObject(c)).firstOrNull()?.optString("server")
                else -> c.lineSequence().map { it.trim() }
                    .firstOrNull { it.startsWith("vless://", ignoreCase = true) }
                    ?.let { Uri.parse(it).host }
            }
        }.getOrNull()
        return server?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * A profile whose server is not among the cached [endpoints] gets the first endpoint's host.
     * With no endpoints, or a server that is still listed, the profile comes back unchanged.
     */
    fun replaceObsoleteOutboundServerInProfile(profile: String, endpoints: List<VpnEndpointDto>): String {
        val hosts = endpoints.map { it.host.trim() }.filter { it.isNotEmpty() }
        if (hosts.isEmpty()) return profile
        val server = extractOutboundServerFromProfileRaw(profile) ?: return profile
        // Compared without case, so a server differing from a listed host only in letter case
        // counts as listed.
        if (hosts.any { it.equals(server, ignoreCase = true) }) return profile
        val replacement = hosts.first()
        val c = profile.trim()
        if (c.startsWith("{")) {
            return runCatching {
                val root = JSONObject(c)
                // Only vless outbounds whose server equals the found one exactly are changed. The
                // object is then serialized again, so its original formatting is lost. A JSON
                // error returns the untouched input.
                vlessOutbounds(root).filter { it.optString("server") == server }
                    .forEach { it.put("server", replacement) }
                root.toString()
            }.getOrDefault(profile)
        }
        // Only the vless:// lines naming the old server are rewritten; other lines stay.
        return c.lines().joinToString("\n") { line ->
            val t = line.trim()
            if (t.startsWith("vless://", ignoreCase = true) &&
                runCatching { Uri.parse(t).host }.getOrNull().equals(server, ignoreCase = true)
            ) {
                VlessTcpRealityCache.rewriteVlessShareDialHost(t, replacement)
            } else {
                line
            }
        }
    }

    /**
     * When the profile's server is outside the build's node list or the cached endpoints, and the
     * server allows rotation, a rotated profile replaces it. Any failure keeps [config].
     */
    suspend fun maybeAutoRotateIfBlockedServer(context: Context, prefs: PreferencesManager, config: String): String {
        val server = extractOutboundServerFromProfileRaw(config) ?: return config
        val cached = prefs.vpnEndpointsCached()
        // Blocked when the server is absent from the build's node list, or when endpoints are
        // cached and none matches it. With an empty cache, only the build list decides.
        val blocked = !VpnApiMetadataMerge.isDialIpv4InBuildKnownNodeList(server) ||
            (cached.isNotEmpty() && cached.none { it.host.trim().equals(server, ignoreCase = true) })
        if (!blocked || !prefs.vlessRotationAvailable) return config
        // With the last rotation at T, a call at T + 30_000 ms keeps the config; from T + 60_000
        // it may rotate. A degraded rotation also resets this clock.
        if (System.currentTimeMillis() - prefs.vlessAutoRotateLastAtMs < AUTO_ROTATE_MIN_INTERVAL_MS) return config
        // A failed rotate is logged with at most 160 characters of its message, and the caller
        // keeps the old config.
        return runCatching { rotate(prefs, "blocked_server") }
            .onFailure { OffLog.w(TAG, "auto_rotate_blocked failed: ${it.message?.take(160)}") }
            .getOrDefault(config)
    }

    /** Rotation for a degraded tunnel: only when the server offers it, and at most the session cap. */
    suspend fun tryRotateDegraded(context: Context, prefs: PreferencesManager): Result<String> = runCatching {
        // check throws IllegalStateException, which runCatching turns into a failed Result.
        check(prefs.vlessRotationAvailable) { "vless rotation unavailable" }
        // The counter rises only when rotation is available and before the cap is compared, so a
        // rotate that then fails still uses its slot.
        check(degradedRotatesThisSession.incrementAndGet() <= Constants.VPN_INTERNET_AUTO_ROTATE_MAX_PER_SESSION) {
            "auto-rotate session cap reached"
        }
        rotate(prefs, "degraded")
    }

    /**
     * Asks the server for the next endpoint (v1 path, then the legacy one) through the mirror
     * failover and stores the rotated profile. Returns the body for the current lane.
     */
    internal suspend fun rotate(prefs: PreferencesManager, reason: String): String {
        val uuid = prefs.userUuid?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("rotate: no user_uuid")
        val request = VlessRotateRequest(
            userUuid = uuid,
            deviceId = prefs.getOrCreatePayApiBindingDeviceId(),
            transport = prefs.lastRequestedTransport,
            outboundHostHint = prefs.effectiveOutboundHostHintForUserConfig(),
        )
        val response = ApiMirrorRouting.withPayApiFailover(prefs, "rotateVless") {
            val v1 = ApiClient.apiService.rotateVlessEndpointV1(request)
            // The legacy path is asked only when the v1 path answers with an error status.
            val r = if (v1.isSuccessful) v1 else ApiClient.apiService.rotateVlessEndpoint(request)
            if (!r.isSuccessful) throw HttpException(r)
            r.body() ?: throw IOException("rotate: empty body")
        }
        // An error text in a successful answer is thrown after the failover block returns. Because
        // of that it is not retried on another mirror, and it is thrown before anything is stored.
        response.error?.takeIf { it.isNotBlank() }?.let { throw IOException("rotate: $it") }
        prefs.mergeApiMirrorsFromServer(response.apiMirrors)
        VlessTcpRealityCache.ingest(prefs, response.vlessTcp, "rotate")
        val body = prefs.ingestTlsPrimaryAfterRotateCommit(
            response.config.sanitizeUserConfigPayloadFromApi(response.configFormat),
        )
        // By the time an empty body is rejected here, the mirrors and the vlessTcp data are
        // already stored.
        if (body.isEmpty()) throw IOException("rotate: empty config")
        prefs.applySuccessfulVpnConfigFields(
            response.vpnEndpoints,
            response.selectedOutboundHost,
            response.profileAddressHost,
            response.egressDisclaimerCode,
            body,
        )
        // Stamped only after the profile and endpoints are stored, so a failed rotate never delays
        // the next blocked-server attempt.
        prefs.vlessAutoRotateLastAtMs = System.currentTimeMillis()
        OffLog.i(TAG, "vless rotated reason=$reason host=${VpnApiMetadataMerge.anonymizedOutboundHostForLog(response.preferredHost)}")
        return body
    }

    /**
     * Missing outbounds give an empty list. Entries that are not objects are skipped, and the type
     * is matched without case.
     */
    private fun vlessOutbounds(root: JSONObject): List<JSONObject> {
        val arr = root.optJSONArray("outbounds") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("type").equals("vless", ignoreCase = true) }
    }

    private const val TAG = "VlessEndpointRotation"
}
