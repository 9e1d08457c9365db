/*
 * Decides whether the dial IPv4 in a user profile looks stale and builds connection summary lines
 * for the UI and logs. Profile text comes from a preferences string plus the on-disk
 * mivano/config.json. The outbound server is taken from each chunk and kept only if it parses as
 * dotted IPv4, so hostnames never count as dial addresses. staleDialInProfileSources checks these
 * addresses against the build's node list, against each other, against cached VPN endpoints and
 * against the last outbound hint. skipUserConfigStaleOrUnvalidatedDial also treats a profile that
 * has a dial but no cached endpoints as one to skip.
 */
package com.mivano.utils

import android.content.Context

import com.mivano.BuildConfig
import com.mivano.data.VlessEndpointRotation

import java.io.File

/** Описание подключения для UI / логов и проверка dial-адреса профиля. */
object VpnApiMetadataMerge {

    /**
     * Matches four dot-separated groups of 1 to 3 digits over the whole string; isProbablyIpv4
     * checks the 0 to 255 range separately.
     */
    private val ipv4Re = Regex("""^(?<!\d)(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})(?!\d)$""")

    fun anonymizedOutboundHostForLog(host: String?): String {
        val h = host?.trim().orEmpty()
        if (h.isEmpty()) return "—"
        val firstLabel = h.indexOf('.').let { idx ->
            if (idx <= 0) h.take(8) else h.substring(0, idx)
        }
        return "$firstLabel.x.x.x"
    }

    /**
     * Returns the trimmed text only when it is IPv4, so hostnames, blanks and null all give null.
     */
    fun normalizeOutboundHintIpv4(candidate: String?): String? {
        val s = candidate?.trim() ?: return null
        if (s.isEmpty()) return null
        return if (isProbablyIpv4(s)) s else null
    }

    fun isProbablyIpv4(s: String): Boolean {
        val st = s.trim()
        val m = ipv4Re.matchEntire(st) ?: return false
        return m.groupValues.drop(1).all { g ->
            val n = g.toIntOrNull() ?: return@all false
            n in 0..255
        }
    }

    private fun logStaleDial702f33(context: Context, reason: String, extra: Map<String, String>) {
        // Intentionally no-op.
    }

    /**
     * The preferences text goes in first, and a disk copy identical to it merges into the same set
     * entry. Files of 31 bytes or less and unreadable files are ignored.
     */
    private fun profileSourceChunks(context: Context, prefsRaw: String?): LinkedHashSet<String> {
        val out = LinkedHashSet<String>()
        prefsRaw?.trim()?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
        val f = File(context.applicationContext.filesDir, "mivano/config.json")
        if (f.isFile && f.length() > 31L) {
            runCatching { f.readText(Charsets.UTF_8) }.onSuccess { disk -> out.add(disk) }
        }
        return out
    }

    /**
     * Chunks with no extractable server or a non-IPv4 server drop out, and equal addresses merge.
     */
    private fun materialDialIpv4sFromChunks(chunks: Collection<String>): Set<String> =
        chunks.mapNotNull { chunk ->
            VlessEndpointRotation.extractOutboundServerFromProfileRaw(chunk)?.let { normalizeOutboundHintIpv4(it) }
        }.toSet()

    /**
     * True when a stale dial is found, or when no endpoints are cached yet but a profile still
     * names an IPv4 dial that cannot be checked against them.
     */
    fun skipUserConfigStaleOrUnvalidatedDial(context: Context, prefsRaw: String?): Boolean {
        if (staleDialInProfileSources(context, prefsRaw)) return true
        val pm = PreferencesManager(context.applicationContext)
        if (pm.vpnEndpointsCached().isNotEmpty()) return false
        val dials = materialDialIpv4sFromChunks(profileSourceChunks(context, prefsRaw))
        return dials.isNotEmpty()
    }

    /** true, если dial-адрес профиля вне списка сборки или расходится между чанками, кэшем или хинтом. */
    fun staleDialInProfileSources(context: Context, prefsRaw: String?): Boolean {
        val pm = PreferencesManager(context.applicationContext)
        val chunks = profileSourceChunks(context, prefsRaw)
        // An empty build list turns this first check off.
        val buildKnown = buildKnownDialIpv4SetFromConfig()
        if (buildKnown.isNotEmpty()) {
            for (chunk in chunks) {
                val dial = VlessEndpointRotation.extractOutboundServerFromProfileRaw(chunk) ?: continue
                val dialNorm = normalizeOutboundHintIpv4(dial) ?: continue
                if (dialNorm !in buildKnown) {
                    logStaleDial702f33(context, "outside_build_known", mapOf("ipv4" to dialNorm))
                    return true
                }
            }
        }
        val materialized = materialDialIpv4sFromChunks(chunks)
        // Two different IPv4 dials across the preferences and disk copies mean the copies
        // disagree.
        if (materialized.size >= 2) {
            logStaleDial702f33(context, "prefs_vs_disk_mismatch", mapOf("ips" to materialized.joinToString(",")))
            return true
        }
        val cachedNorm = pm.vpnEndpointsCached().mapNotNull { normalizeOutboundHintIpv4(it.host) }.toSet()
        if (cachedNorm.isNotEmpty()) {
            for (dialIp in materialized) {
                if (dialIp !in cachedNorm) {
                    logStaleDial702f33(
                        context,
                        "dial_not_in_cached_vpn_endpoints",
                        mapOf(
                            "dial" to dialIp,
                            "cached_ipv4" to cachedNorm.joinToString(","),
                        ),
                    )
                    return true
                }
            }
        }
        // Skipped for the Reality lane. Otherwise, a valid hint that differs from the single
        // materialized dial marks the profile stale.
        if (pm.userConfigActiveProfileLane() != PreferencesManager.USERCONFIG_PROFILE_LANE_REALITY) {
            val hintNorm = normalizeOutboundHintIpv4(pm.lastOutboundHostHint)
            if (hintNorm != null && materialized.size == 1) {
                val d = materialized.first()
                if (hintNorm != d) {
                    logStaleDial702f33(context, "hint_vs_materialized_dial", mapOf("hint" to hintNorm, "dial" to d))
                    return true
                }
            }
        }
        return false
    }

    /** IPv4 из списка узлов сборки; в этой сборке список пуст. */
    fun buildKnownDialIpv4SetFromConfig(): Set<String> {
        // Read as comma-separated IPv4 addresses; entries that are not valid IPv4 are dropped.
        val raw = BuildConfig.VPN_KNOWN_NODE_IPS.trim()
        if (raw.isEmpty()) return emptySet()
        return raw.split(',').mapNotNull { normalizeOutboundHintIpv4(it) }.toSet()
    }

    fun isDialIpv4InBuildKnownNodeList(dialIpv4: String?): Boolean {
        // A missing or non-IPv4 dial counts as allowed, and so does any dial when the build list
        // is empty.
        val n = normalizeOutboundHintIpv4(dialIpv4) ?: return true
        val known = buildKnownDialIpv4SetFromConfig()
        return known.isEmpty() || n in known
    }

    /** Строка подключения для UI / лога: хост профиля и транспорт. */
    fun connectionSummaryLine(profileAddressHost: String?, transportLabel: String): String {
        // A null or blank host is shown as "—".
        val server = profileAddressHost?.trim()?.takeIf { it.isNotBlank() }
        val display = server ?: "—"
        return "Подключение: $display, $transportLabel"
    }

    /**
     * Строка подключения с выбранным outbound и адресом профиля.
     * Если разные IP — показываем `outbound (entry …)`, иначе одна колонка.
     */
    fun connectionSummaryLineDualNode(
        selectedOutboundHostHint: String?,
        profileAddressHost: String?,
        transportLabel: String,
    ): String {
        val selectedOut = normalizeOutboundHintIpv4(selectedOutboundHostHint)
        val addr = profileAddressHost?.trim()?.takeIf { it.isNotBlank() }
        val main = when {
            selectedOut != null && addr != null && !selectedOut.equals(addr, ignoreCase = true) ->
                "$selectedOut (entry $addr)"
            selectedOut != null -> selectedOut
            addr != null -> addr
            else -> "—"
        }
        return "Подключение: $main, $transportLabel"
    }
}
