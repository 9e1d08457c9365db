/*
 * Gathers the checks used to decide whether traffic really leaves through the VPN: plain HTTP
 * GETs, the core's Clash API delay test, and heuristics over the last minute of the core's
 * box.log. A successful delay test leaves a timestamp file that serviceClashDelayFresh reads
 * later, so a recent success counts even when no test runs now. The box log helpers read at most
 * the last 64 KiB and filter lines by their leading zone-and-time stamp. Two volatile flags let
 * concurrent callers see whether a probe is running and whether every path last failed.
 */
package com.mivano.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import com.mivano.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Checks whether the internet works through the tunnel, and reads the core's box log for the
 * service, the probes and [TrafficErrorLog]. The probe itself is in VpnInternetProbeProbeThroughVpn.kt.
 */
object VpnInternetProbe {
    /** Set while a probe runs; a second caller waits for it (see probeThroughVpnBody). */
    @Volatile
    var probeInProgress = false

    /** Set when every probe path failed; cleared by any later success. */
    @Volatile
    var probeExhaustedClashVpnFail = false
        /**
         * Only this object writes the flag, through the mark and clear functions below.
         */
        private set

    /**
     * The file holds, as plain text, the epoch milliseconds of the last successful Clash delay.
     */
    private const val CLASH_DELAY_OK_FILE = "clash-delay-ok"
    /**
     * Box log lines stamped less than 60 s before now count as recent.
     */
    private const val RECENT_BOX_LOG_MS = 60_000L

    /**
     * Delegates to probeThroughVpnBody with the two arguments in swapped order.
     */
    suspend fun probeThroughVpn(appContext: Context, scenario: String): Boolean =
        probeThroughVpnBody(scenario, appContext)

    /** One GET of [url] with [client]; 2xx or 3xx counts as success. Never throws. */
    fun oneProbe(client: OkHttpClient, url: String, scenario: String, lane: String, ctx: Context): Boolean {
        val ok = runCatching {
            // use closes the response. Any exception, such as a timeout or no route, yields false.
            // So 404 or 500 count as failures, while a 301 counts as success.
            client.newCall(Request.Builder().url(url).build()).execute().use { it.code in 200..399 }
        }.getOrDefault(false)
        // The scenario is cut to its first 48 chars in this log line.
        OffLog.i("VpnInternetProbe", "oneProbe lane=$lane ok=$ok scenario=${scenario.take(48)}")
        return ok
    }

    internal fun buildProbeUrlList(): List<String> =
        BuildConfig.VPN_INTERNET_PROBE_URLS.split(',').map(BuildProbeUrlListFromConfigMap).filter(BuildProbeUrlListFromConfigFilter)

    /**
     * A plain client with no network or DNS binding. The same single-request timeout applies to
     * both connect and read.
     */
    internal fun clearnetProbeClient(): OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(Constants.VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
            .readTimeout(Constants.VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
            .build()

    /** The VPN network whose owner is [ownUid] (API 29+ reports the owner), or null. */
    internal fun findOurVpnNetwork(cm: ConnectivityManager, ownUid: Int): Network? =
        cm.allNetworks.firstOrNull { n ->
            val caps = cm.getNetworkCapabilities(n) ?: return@firstOrNull false
            // Below API 29 the owner is not checked, so any VPN network matches, including another
            // app's; the first match in allNetworks wins.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || caps.ownerUid == ownUid)
        }

    /**
     * Delay of the core's `proxy` outbound to [url] through its loopback Clash API, in ms; null when
     * the API does not answer or reports no delay. A success is recorded for [serviceClashDelayFresh].
     */
    fun clashOutboundDelayMs(context: Context, url: String): Long? {
        val delay = runCatching {
            // The test targets the outbound named proxy. The core is given 5000 ms, and the 7000
            // ms read timeout leaves slack beyond that.
            val c = URL(
                "http://127.0.0.1:${Constants.SINGBOX_CLASH_API_LOOPBACK_PORT}/proxies/proxy/delay" +
                    "?timeout=5000&url=" + URLEncoder.encode(url, "UTF-8"),
            ).openConnection() as HttpURLConnection
            c.connectTimeout = 3000
            c.readTimeout = 7000
            try {
                // A non-200 status, a missing delay field (read as -1) or a delay of 0 all give
                // null.
                if (c.responseCode != 200) null
                else JSONObject(c.inputStream.bufferedReader().readText()).optLong("delay", -1L).takeIf { it > 0 }
            } finally {
                // disconnect runs even when reading or parsing throws; runCatching then turns that
                // exception into null.
                c.disconnect()
            }
        }.getOrNull()
        if (delay != null) {
            // The write may fail silently. If it does, serviceClashDelayFresh sees the older
            // timestamp or none.
            runCatching { File(mivanoDir(context), CLASH_DELAY_OK_FILE).writeText(System.currentTimeMillis().toString()) }
        }
        return delay
    }

    internal suspend fun probeCoreOutboundViaClashDelay(ctx: Context, scenario: String): Boolean {
        // The Clash delay uses the first of the configured candidates, the HTTPS probes all.
        val url = BuildConfig.VPN_INTERNET_PROBE_URLS.split(',').map(ClashCoreDelayHeadMap).first(ClashCoreDelayHeadFilter)
        val delay = clashOutboundDelayMs(ctx, url)
        OffLog.i("VpnInternetProbe", "clash delay=${delay ?: "null"} scenario=${scenario.take(48)}")
        return delay != null
    }

    /** A Clash delay success (by the service or a probe) younger than the fresh window. */
    internal fun serviceClashDelayFresh(ctx: Context): Boolean {
        // A missing, unreadable or non-numeric file gives null and so false.
        val age = clashDelayAgeMs(ctx) ?: return false
        // A negative age, which comes from a timestamp later than the current clock, also counts
        // as not fresh.
        return age in 0 until Constants.VPN_CLASH_DELAY_FRESH_MAX_AGE_MS
    }

    /**
     * Both values are strings so they fit event maps. For example, a success 12 s ago gives
     * svc_clash_age_ms=12000, and svc_clash_fresh is true only while 12000 is below the fresh
     * window.
     */
    internal fun serviceClashDelayFreshSnapshot(ctx: Context): Map<String, String> =
        mapOf(
            "svc_clash_age_ms" to (clashDelayAgeMs(ctx)?.toString() ?: "none"),
            "svc_clash_fresh" to serviceClashDelayFresh(ctx).toString(),
        )

    private fun clashDelayAgeMs(ctx: Context): Long? =
        runCatching { File(mivanoDir(ctx), CLASH_DELAY_OK_FILE).readText().trim().toLong() }
            .getOrNull()?.let { System.currentTimeMillis() - it }

    /**
     * Plain volatile writes with no locking, so between mark and clear the last writer wins.
     */
    internal fun markProbeExhaustedClashVpnFailForTcpHealth() {
        probeExhaustedClashVpnFail = true
    }

    internal fun clearProbeExhaustedClashVpnFailForTcpHealth() {
        probeExhaustedClashVpnFail = false
    }

    /** VE986: periodic probes are skipped while the screen is off. */
    internal fun shouldSkipProbeForBatteryVe986(ctx: Context, scenario: String): Boolean =
        scenario.contains("periodic") && !OemVpnCompatVe977.isScreenInteractive(ctx)

    /** Recent `proxy` dials in the box log with no error among them. */
    internal fun probeOkFromRecentBoxLogVlessDials(ctx: Context, scenario: String): Boolean {
        // Keeps only recent lines of the vless outbound tagged proxy.
        val dials = recentBoxLogLines(ctx).filter { it.contains("outbound/vless[proxy]") }
        // No dials at all gives false, so an idle minute is not counted as success. A single error
        // line among the dials also gives false.
        return dials.isNotEmpty() && dials.none { isBoxLogTrafficErrorLine(it) }
    }

    /** VE875: XHTTP downloads in the box log still succeed although other paths failed. */
    internal fun probeOkXhttpDegradedEgressVe875(ctx: Context, scenario: String): Boolean {
        // The match ignores case, so any recent line that mentions XHTTP counts, whatever its
        // outbound.
        val xhttp = recentBoxLogLines(ctx).filter { it.contains("xhttp", ignoreCase = true) }
        // This needs at least one clean line and errors below a strict majority. With 5 lines the
        // limit is 5/2+1 = 3, so 2 errors pass and 3 fail. With 4 lines, 2 errors still pass. A
        // single line must be clean.
        return xhttp.any { !isBoxLogTrafficErrorLine(it) } && xhttp.count { isBoxLogTrafficErrorLine(it) } < xhttp.size / 2 + 1
    }

    /** TLS or REALITY handshakes fail in the box log: the profile itself is the likely cause. */
    internal fun probeShouldSuggestUserConfigRefresh(ctx: Context, scenario: String): Boolean =
        recentBoxLogLines(ctx).any { it.contains("handshake", ignoreCase = true) && isBoxLogTrafficErrorLine(it) }

    /** VE556: a handshake that started but did not finish in the recent box log. */
    internal fun tlsHandshakePendingInRecentBoxLog(ctx: Context): Boolean {
        // Only the last recent handshake line decides. If it lacks "success", the handshake counts
        // as pending, even when that line is an error.
        val hs = recentBoxLogLines(ctx).filter { it.contains("handshake", ignoreCase = true) }
        return hs.isNotEmpty() && !hs.last().contains("success", ignoreCase = true)
    }

    private fun recentBoxLogLines(ctx: Context): List<String> {
        // now is read once, so every line is compared against the same instant.
        val now = System.currentTimeMillis()
        return readBoxLogTailUtf8(ctx).orEmpty().lines().filter { line ->
            val t = boxLogLineEpochMs(line) ?: return@filter false
            // A line stamped later than now gives a negative difference and is kept.
            now - t < RECENT_BOX_LOG_MS
        }
    }

    /**
     * The box log and the Clash timestamp file both live in this mivano subfolder of the app files
     * directory.
     */
    private fun mivanoDir(ctx: Context) = File(ctx.applicationContext.filesDir, "mivano")

    /** The core's box log, or null when it does not exist yet. */
    fun resolveBoxLogFileForRead(context: Context): File? =
        File(mivanoDir(context), "box.log").takeIf { it.isFile }

    /** The last [maxTailBytes] of the box log as UTF-8, or null without a log. */
    fun readBoxLogTailUtf8(context: Context, maxTailBytes: Int = 65_536): String? {
        val f = resolveBoxLogFileForRead(context) ?: return null
        // For example, a 200,000-byte log is read from offset 134,464, and a log under 64 KiB is
        // read from 0. The cut can split a line or a multibyte character, so the first line may be
        // partial.
        val start = (f.length() - maxTailBytes).coerceAtLeast(0L)
        return readBoxLogUtf8FromOffset(context, start, maxTailBytes)?.first
    }

    /** Up to [maxBytes] from [offset]: the text and the offset after it; null on a read error. */
    fun readBoxLogUtf8FromOffset(context: Context, offset: Long, maxBytes: Int): Pair<String, Long>? {
        val f = resolveBoxLogFileForRead(context) ?: return null
        return runCatching {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(offset)
                // The buffer is the smaller of maxBytes and the bytes left after offset. An offset
                // at or past the end therefore reads 0 bytes and returns the same offset.
                val buf = ByteArray(minOf(maxBytes.toLong(), (raf.length() - offset).coerceAtLeast(0L)).toInt())
                raf.readFully(buf)
                // The returned offset is where the next call should start so that it reads only
                // new bytes.
                String(buf, Charsets.UTF_8) to offset + buf.size
            }
        }.getOrNull()
    }

    /** Time of a box log line stamped "+0300 2024-01-31 12:00:00", or null. */
    fun boxLogLineEpochMs(line: String): Long? {
        // The zone offset comes first, then date and time. For example, a +0300 stamp at 12:00:00
        // is 09:00:00 UTC.
        val m = Regex("""^([+-]\d{4}) (\d{4}-\d{2}-\d{2} \d{2}:\d{2}:\d{2})""").find(line.trim()) ?: return null
        return runCatching {
            // Pattern Z accepts a numeric offset such as -0500. Locale.US keeps parsing
            // independent of the device locale.
            SimpleDateFormat("Z yyyy-MM-dd HH:mm:ss", Locale.US).parse("${m.groupValues[1]} ${m.groupValues[2]}")?.time
        }.getOrNull()
    }

    fun isBoxLogTrafficErrorLine(line: String): Boolean {
        // All checks are substring matches on the lowercased line. The spaces around error and
        // fatal require them as separate words, so "errors" does not match.
        val l = line.lowercase(Locale.ROOT)
        return l.contains(" error ") || l.contains(" fatal ") || l.contains("context deadline exceeded") ||
            l.contains("connection timed out") || l.contains("connection reset") || l.contains("connection refused")
    }

    /** Short error class of a box log line, used as the event name. */
    fun classifyBoxLogTrafficError(line: String): String {
        val l = line.lowercase(Locale.ROOT)
        // Order matters: a line with both "timed out" and "handshake" is classed as timeout, and
        // "dns" applies only when nothing above matched.
        return when {
            l.contains("deadline exceeded") || l.contains("timed out") -> "timeout"
            l.contains("reset") -> "reset"
            l.contains("refused") -> "refused"
            l.contains("handshake") -> "handshake"
            l.contains("dns") -> "dns"
            else -> "other"
        }
    }

    /** Which traffic a box log line belongs to: telegram, dns, proxy or other. */
    fun classifyBoxLogTrafficLane(line: String): String {
        val l = line.lowercase(Locale.ROOT)
        return when {
            // The two address prefixes are plain substring matches. Because they are checked
            // first, a line with one of them is telegram even if it also mentions dns.
            l.contains("telegram") || l.contains("149.154.") || l.contains("91.108.") -> "telegram"
            l.contains("dns") -> "dns"
            l.contains("[proxy]") -> "proxy"
            else -> "other"
        }
    }

    /** True when a handshake success is logged at or after [coreStartedAtMs]. */
    fun boxLogHasHandshakeOkSinceCore(context: Context, coreStartedAtMs: Long): Boolean =
        readBoxLogTailUtf8(context).orEmpty().lines().any { line ->
            val t = boxLogLineEpochMs(line) ?: return@any false
            // Success means a handshake line that is not an error line. Only the 64 KiB tail is
            // searched, so an older success that has left the tail is not found.
            t >= coreStartedAtMs && line.contains("handshake", ignoreCase = true) && !isBoxLogTrafficErrorLine(line)
        }

    /**
     * Holds counts and last matching lines from one scan of the box log tail. The string fields
     * are empty when no line matched.
     */
    class Ve706Stats(
        val p9Mtproto: Int,
        val p9Bulk: Int,
        val p8Mtproto: Int,
        val p8Bulk: Int,
        val p2Fail: Int,
        val matchCdnBulk: Int,
        val matchDc443Mtproto: Int,
        val openBulkFail: Int,
        val lastP9ReadTotal: String,
        val lastP8ReadTotal: String,
        val lastP9: String,
        val lastP8: String,
        val lastMatchBulk: String,
        val lastMatchDc443: String,
    )

    /** VE706: counts the P8/P9 peer TLS markers, P2 failures and route matches in the box log tail. */
    fun scanVe706PeerTlsHandshakeStats(context: Context): Ve706Stats {
        val lines = readBoxLogTailUtf8(context).orEmpty().lines()
        /**
         * Tags match case-sensitively anywhere in a line, so "P2" also matches inside a longer
         * token such as "P20".
         */
        fun of(tag: String) = lines.filter { it.contains(tag) }
        val p9 = of("P9")
        val p8 = of("P8")
        val bulk = lines.filter { it.contains("match") && it.contains("cdn") && it.contains("bulk") }
        val dc443 = lines.filter { it.contains("match") && it.contains("dc443") }
        /**
         * For example, a line containing "read_total=4096 ok" gives "4096". A line without
         * read_total=, or no line at all, gives an empty string.
         */
        fun readTotal(l: String?) = l?.substringAfter("read_total=", "")?.substringBefore(' ').orEmpty()
        return Ve706Stats(
            p9Mtproto = p9.count { it.contains("mtproto") },
            p9Bulk = p9.count { it.contains("bulk") },
            p8Mtproto = p8.count { it.contains("mtproto") },
            p8Bulk = p8.count { it.contains("bulk") },
            p2Fail = of("P2").count { it.contains("fail") },
            matchCdnBulk = bulk.size,
            matchDc443Mtproto = dc443.count { it.contains("mtproto") },
            openBulkFail = lines.count { it.contains("open") && it.contains("bulk") && it.contains("fail") },
            lastP9ReadTotal = readTotal(p9.lastOrNull()),
            lastP8ReadTotal = readTotal(p8.lastOrNull()),
            lastP9 = p9.lastOrNull().orEmpty(),
            lastP8 = p8.lastOrNull().orEmpty(),
            lastMatchBulk = bulk.lastOrNull().orEmpty(),
            lastMatchDc443 = dc443.lastOrNull().orEmpty(),
        )
    }
}
