/*
 * Builds a plain-text VPN diagnostics report by running shell commands, reading files under the
 * app's files directory and making HTTP requests. Each section comes from its own private helper,
 * and collectAll appends them in a fixed order. Shell work goes through runShell and runCommand,
 * which never throw: failures and four-second timeouts come back as strings starting with "error:
 * " or "timeout: ". The log and config readers all use files/mivano/box.log and
 * files/mivano/config.json. clearDiagnosticLogs empties box.log and the debug logs in place rather
 * than deleting them.
 */
package com.mivano.debug

import android.content.Context
import android.net.VpnService
import android.os.Build
import com.mivano.BuildConfig
import com.mivano.utils.VpnServicePresence
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.util.Collections
import java.util.concurrent.TimeUnit

/** Collects VPN diagnostics: device info, routes, DNS, box.log, sanitized config, logcat, crash logs and HTTP checks. */
class DiagnosticsHelper(private val context: Context) {

    /**
     * Runs every probe in sequence and joins the sections. Each helper returns a string even when
     * it fails, so one failing probe changes only its own section. Total time adds up: each
     * process may wait four seconds, and each HTTP request may wait for both its connect and read
     * timeouts.
     */
    fun collectAll(): String {
        // Raw epoch milliseconds, not a formatted date.
        val timestamp = System.currentTimeMillis()
        val packageName = context.packageName
        val deviceInfo = "Model: ${Build.MANUFACTURER} ${Build.MODEL}"
        val androidInfo = "Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val arch = "ABI: ${Build.SUPPORTED_ABIS.joinToString()}"
        // isVpnActive runs here, before any of the network probes below.
        val vpnStatus = "VPN Active (prepare=null, service alive): ${isVpnActive()}"

        return buildString {
            appendLine("=== VPN DIAGNOSTICS ===")
            appendLine("Timestamp: $timestamp")
            appendLine("Package: $packageName")
            appendLine()
            appendLine("=== DEVICE ===")
            appendLine(deviceInfo)
            appendLine(androidInfo)
            appendLine(arch)
            appendLine()
            appendLine("=== VPN STATUS ===")
            appendLine(vpnStatus)
            appendLine("TUN Interface:")
            appendLine(getTunInfo())
            appendLine()
            appendLine("=== ROUTES ===")
            appendLine(getRoutes())
            appendLine()
            appendLine("=== DNS ===")
            appendLine(getDnsInfo())
            appendLine()
            appendLine("=== CONNECTIVITY TESTS ===")
            appendLine(getConnectivityTests())
            appendLine()
            appendLine("=== ROUND TRIP TESTS ===")
            appendLine(getRoundTripTests())
            appendLine()
            appendLine("=== BOX.LOG (last 100 lines) ===")
            appendLine(getBoxLogTail(100))
            appendLine()
            appendLine("=== BOX.LOG (inbound/tun-in snippet) ===")
            appendLine(getBoxInboundSnippet())
            appendLine()
            appendLine("=== OUTBOUND/VLESS ANALYSIS ===")
            appendLine(analyzeOutboundVless())
            // Both results share one section; analyzeOutboundVless trims its trailing newline so
            // the stats line follows directly.
            appendLine(getOutboundVlessStats())
            appendLine()
            appendLine("=== BOX ERRORS (timeout/canceled/closed) ===")
            appendLine(getBoxErrors())
            appendLine()
            appendLine("=== SNIFFING STATUS ===")
            appendLine(getSniffingStatus())
            appendLine()
            appendLine("=== CONFIG (sanitized) ===")
            appendLine(getSanitizedConfig())
            appendLine()
            appendLine("=== LOGCAT (recent errors/warnings) ===")
            appendLine(getRecentErrors())
            appendLine()
            appendLine("=== CRASH LOGS (files/crash-logs) ===")
            appendLine(getCrashLogsSummary())
            appendLine()
            appendLine("=== BUILT-IN DEBUG SOURCES ===")
            appendLine(getBuiltInDebugSourcesSummary())
        }
    }

    /**
     * Empties the files by writing an empty string, so they still exist afterward. Returns one
     * line per file: "cleared", "failed" when the write throws, or "not found".
     */
    fun clearDiagnosticLogs(): String {
        val results = mutableListOf<String>()
        val boxLog = File(context.filesDir, "mivano/box.log")
        if (boxLog.exists()) {
            val cleared = runCatching { boxLog.writeText("") }.isSuccess
            results.add(if (cleared) "cleared: ${boxLog.absolutePath}" else "failed: ${boxLog.absolutePath}")
        } else {
            results.add("not found: ${boxLog.absolutePath}")
        }

        // listFiles returns null when the directory can't be listed, and orEmpty sends that case
        // to "not found". Only top-level files are matched.
        val debugLogs = context.filesDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("debug-") && it.name.endsWith(".log") }
            .orEmpty()
        if (debugLogs.isEmpty()) {
            results.add("not found: files/debug-*.log")
        } else {
            debugLogs.forEach { file ->
                val cleared = runCatching { file.writeText("") }.isSuccess
                results.add(if (cleared) "cleared: ${file.absolutePath}" else "failed: ${file.absolutePath}")
            }
        }
        return results.joinToString("\n")
    }

    /**
     * Outcome of one HTTP check. A completed request sets responseCode and latencyMs, and success
     * is true only for 2xx. An exception sets only error.
     */
    data class TestResult(
        val success: Boolean,
        val responseCode: Int?,
        val latencyMs: Long?,
        val error: String?
    )

    /**
     * Prefers ip or ifconfig output from the shell. It falls back to the NetworkInterface API when
     * that output is blank or is one of runCommand's failure strings.
     */
    private fun getTunInfo(): String {
        val ipOut = runShell("ip addr show tun0 2>/dev/null || ifconfig tun0 2>/dev/null")
        /**
         * runCommand reports failure as text starting with "error: " or "timeout: ", so those
         * results are treated like empty output.
         */
        if (ipOut.isNotBlank() && !ipOut.startsWith("error: ") && !ipOut.startsWith("timeout: ")) return ipOut

        val api = runCatching {
            // Collections.list throws if getNetworkInterfaces returns null; runCatching turns that
            // into the "tun0 not found" result.
            val ni = Collections.list(NetworkInterface.getNetworkInterfaces())
                .firstOrNull { it.name.equals("tun0", ignoreCase = true) }
            if (ni != null) {
                buildString {
                    append("name=").append(ni.name)
                    append(" up=").append(ni.isUp)
                    append(" mtu=").append(ni.mtu)
                    append(" addrs=")
                    append(
                        Collections.list(ni.inetAddresses)
                            .joinToString { it.hostAddress ?: "?" }
                    )
                }
            } else null
        }.getOrNull()

        return api ?: "tun0 not found"
    }

    private fun getRoutes(): String {
        // If the first command fails, sh runs plain ip route. The first command's error text also
        // stays in the output, because stderr is merged.
        val out = runShell("ip route show table 0 || ip route")
        // The fallback text applies only to empty output; runCommand's error and timeout strings
        // are shown as they are.
        return out.ifBlank { "Unable to get routes" }
    }

    /**
     * Reads net.dns1 to net.dns4 one property at a time, showing "-" for each empty value. It then
     * appends the full grep of dns properties when that is non-empty. Each getprop is a separate
     * process with its own four-second limit.
     */
    private fun getDnsInfo(): String {
        val dns1 = runCommand("getprop", "net.dns1")
        val dns2 = runCommand("getprop", "net.dns2")
        val dns3 = runCommand("getprop", "net.dns3")
        val dns4 = runCommand("getprop", "net.dns4")
        return listOf(
            "net.dns1=${dns1.ifBlank { "-" }}",
            "net.dns2=${dns2.ifBlank { "-" }}",
            "net.dns3=${dns3.ifBlank { "-" }}",
            "net.dns4=${dns4.ifBlank { "-" }}"
        ).joinToString("\n").let { base ->
            val grep = runShell("getprop | grep dns")
            if (grep.isNotBlank()) "$base\n--- getprop | grep dns ---\n$grep" else base
        }
    }

    /**
     * Pings each listed node twice with a two-second reply wait, then resolves google.com and
     * fetches the public IP from ipify. Every step reports failure as text instead of throwing.
     */
    private fun getConnectivityTests(): String {
        val sb = StringBuilder()
        // The known VPN node list is empty in this build.
        val vpnNodes = BuildConfig.VPN_KNOWN_NODE_IPS.split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        // Entries are split on commas, trimmed and emptied out, so a value of "a, ,b" yields the
        // two entries a and b.
        if (vpnNodes.isEmpty()) {
            sb.appendLine("Ping (BuildConfig.VPN_KNOWN_NODE_IPS empty): skipped")
        } else {
            for (ip in vpnNodes) {
                sb.appendLine("Ping $ip (known VPN node):")
                sb.appendLine(runCommand("ping", "-c", "2", "-W", "2", ip).ifBlank { "ping unavailable" })
                sb.appendLine()
            }
        }

        // Only the first resolved address is shown; any resolution exception becomes the failure
        // text.
        val resolved = runCatching { InetAddress.getByName("google.com").hostAddress }.getOrNull()
        sb.appendLine("DNS resolve google.com:")
        sb.appendLine(resolved ?: "DNS resolve failed")

        val ipify = fetchIpify()
        sb.appendLine("HTTPS api.ipify.org:")
        sb.appendLine(ipify)
        return sb.toString()
    }

    /**
     * Filters the last 200 box.log lines for "inbound" or "tun-in", ignoring case. It keeps at
     * most the last 20 matches and at most 2000 characters.
     */
    private fun getBoxInboundSnippet(): String {
        val tail = getBoxLogTail(200)
        // These are the exact missing and unreadable strings from getBoxLogTail and tailFile. The
        // "is empty" string is not checked here and simply produces no matches.
        if (tail == "box.log not found" || tail.startsWith("Unable to read")) return tail

        val snippet = tail.lines()
            .filter { line ->
                val lower = line.lowercase()
                lower.contains("inbound") || lower.contains("tun-in")
            }
            .takeLast(20)
        return if (snippet.isEmpty()) {
            "No inbound/tun-in lines found in recent box.log tail"
        } else {
            // The character cap can cut the last kept line in the middle.
            snippet.joinToString("\n").take(2000)
        }
    }

    private fun getBoxLogTail(lines: Int): String {
        val boxLog = File(context.filesDir, "mivano/box.log")
        if (!boxLog.exists()) return "box.log not found"
        return tailFile(boxLog, lines)
    }

    /**
     * Unlike getBoxLogTail, this returns an empty list for a missing or unreadable file, so
     * callers can't tell those cases from an empty log. It reads the whole file before keeping the
     * last limit lines.
     */
    private fun readBoxLogLines(limit: Int): List<String> {
        val boxLog = File(context.filesDir, "mivano/box.log")
        if (!boxLog.exists()) return emptyList()
        return runCatching { boxLog.readLines().takeLast(limit) }.getOrDefault(emptyList())
    }

    private fun getRecentErrors(): String {
        // -d dumps and exits, and -t 120 limits output to the latest 120 lines. -s silences all
        // tags by default; mivano:E then keeps that tag at error level and *:W restores every tag
        // at warning and above.
        val out = runCommand("logcat", "-d", "-t", "120", "-s", "mivano:E", "*:W")
        return out.ifBlank { "Unable to get logcat (app sandbox limitation or empty buffer)" }
    }

    /**
     * Sorts .log files in files/crash-logs newest first by modification time. It prints the total,
     * the name, size and time of the five newest, and the last 40 lines of the newest.
     */
    private fun getCrashLogsSummary(): String {
        val crashDir = File(context.filesDir, "crash-logs")
        if (!crashDir.exists() || !crashDir.isDirectory) {
            return "crash-logs directory not found"
        }
        val files = crashDir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".log") }
            ?.sortedByDescending { it.lastModified() }
            ?: emptyList()
        if (files.isEmpty()) return "no crash logs"

        val latestFiles = files.take(5)
        val sb = StringBuilder()
        sb.appendLine("total=${files.size}")
        latestFiles.forEach { file ->
            sb.appendLine("${file.name} size=${file.length()} modified=${file.lastModified()}")
        }
        // files was checked non-empty above, so first() can't throw.
        val latest = latestFiles.first()
        sb.appendLine("--- latest tail ---")
        sb.appendLine(
            runCatching {
                latest.readLines().takeLast(40).joinToString("\n")
            }.getOrElse { "read failed" }
        )
        return sb.toString()
    }

    private fun getBuiltInDebugSourcesSummary(): String {
        val lines = mutableListOf<String>()
        lines.add("AgentDebugLog: files/debug-*.log")
        lines.add(
            "H75 getInterfaces / H90 profile_summary / H108 / H126: see MivanoVpnService logcat and box.log"
        )
        // Uses the same debug-*.log filter as clearDiagnosticLogs; change both together so the
        // summary lists exactly the files that clearing empties.
        val debugFiles = context.filesDir.listFiles()
            ?.filter { it.isFile && it.name.startsWith("debug-") && it.name.endsWith(".log") }
            .orEmpty()
        debugFiles.forEach { file ->
            lines.add("debug file: ${file.name} (${file.length()} bytes)")
        }
        return lines.joinToString("\n")
    }

    /**
     * Masks secrets first and runs the quick checks on the masked text. Output is capped at 4000
     * characters: a 5000-character config shows its first 4000, a truncation marker, then checks
     * computed on the full text.
     */
    private fun getSanitizedConfig(): String {
        val configFile = File(context.filesDir, "mivano/config.json")
        if (!configFile.exists()) return "config.json not found"

        // The return inside getOrElse leaves getSanitizedConfig itself with the error text.
        val raw = runCatching { configFile.readText(Charsets.UTF_8) }
            .getOrElse { return "Unable to read config: ${it.message}" }

        val sanitized = sanitizeSecrets(raw)
        val detectorLines = detectConfigIssues(sanitized)

        return if (sanitized.length > 4000) {
            sanitized.take(4000) + "\n...truncated...\n" + detectorLines
        } else {
            sanitized + "\n" + detectorLines
        }
    }

    /**
     * Replaces the string value of each listed key with "***". It allows whitespace around the
     * colon and rewrites the pair without it, so "uuid" : "abc" becomes "uuid":"***". Only
     * non-empty string values match; numbers and other keys pass through unchanged.
     */
    private fun sanitizeSecrets(config: String): String {
        return config
            .replace(Regex(""""pbk"\s*:\s*"[^"]+""""), """"pbk":"***"""")
            .replace(Regex(""""uuid"\s*:\s*"[^"]+""""), """"uuid":"***"""")
            .replace(Regex(""""password"\s*:\s*"[^"]+""""), """"password":"***"""")
            .replace(Regex(""""token"\s*:\s*"[^"]+""""), """"token":"***"""")
            .replace(Regex(""""private_key"\s*:\s*"[^"]+""""), """"private_key":"***"""")
    }

    /**
     * Reports the configured VLESS peer and the egress IP seen by ipify. It then sends a GET to
     * each fixed target and shows its status and latency.
     */
    private fun getRoundTripTests(): String {
        val targets = listOf(
            "https://api.ipify.org",
            "https://www.google.com",
            "https://yandex.ru"
        )
        val sb = StringBuilder()
        val outboundServer = readVlessProxyServerFromConfig()
        sb.appendLine("VLESS peer (outbound tag=proxy from files/mivano/config.json):")
        sb.appendLine(outboundServer?.let { "server=$it" } ?: "unknown (no config or no vless)")
        sb.appendLine("Optional BuildConfig.VPN_KNOWN_NODE_IPS (empty in prod): ")
        sb.appendLine("Note: ipify egress should match the VLESS `server` from your subscription (from API, not hardcoded in APK).")
        sb.appendLine()

        sb.appendLine("IP via VPN:")
        val ipViaVpn = getIpViaVpn()
        if (ipViaVpn != null) {
            sb.appendLine("VPN egress IP (ipify): $ipViaVpn")
        } else {
            sb.appendLine("VPN egress IP (ipify): FAILED (no response)")
        }
        sb.appendLine()

        sb.appendLine("HTTP request-response checks:")
        targets.forEach { url ->
            val result = testHttpViaVpn(url)
            if (result.success) {
                sb.appendLine("$url -> HTTP ${result.responseCode} (${result.latencyMs}ms)")
            } else {
                sb.appendLine("$url -> FAILED: ${result.error ?: "unknown error"}")
            }
        }
        return sb.toString()
    }

    /** Egress IP as reported by ipify, or null on failure or an empty response. */
    private fun getIpViaVpn(): String? {
        return try {
            val conn = (URL("https://api.ipify.org").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10000
                readTimeout = 10000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "mivano-diagnostics/1")
            }
            // Reading inputStream throws for HTTP 400 or above, so those responses end in the
            // catch and return null.
            val ip = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText().trim() }
            conn.disconnect()
            ip.ifBlank { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Scans outbounds for vless entries with a non-blank server. It returns the one tagged proxy
     * if there is one, otherwise the first such entry. The port is added only when positive:
     * server h with server_port 443 gives "h:443", and with no port gives "h". Any read or JSON
     * error gives null.
     */
    private fun readVlessProxyServerFromConfig(): String? {
        val configFile = File(context.filesDir, "mivano/config.json")
        if (!configFile.isFile) return null
        return runCatching {
            val root = JSONObject(configFile.readText(Charsets.UTF_8))
            // return@runCatching leaves only the lambda, so a missing outbounds array yields null.
            val arr = root.optJSONArray("outbounds") ?: return@runCatching null
            var fallback: String? = null
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                if (!o.optString("type", "").equals("vless", ignoreCase = true)) continue
                val host = o.optString("server", "").trim()
                if (host.isEmpty()) continue
                val port = o.optInt("server_port", 0)
                val label = if (port > 0) "$host:$port" else host
                if (o.optString("tag", "").equals("proxy", ignoreCase = true)) {
                    return@runCatching label
                }
                if (fallback == null) fallback = label
            }
            fallback
        }.getOrNull()
    }

    /**
     * responseCode blocks until the headers arrive, so latency covers setup through the status
     * line; the body is never read. The default timeoutSec of 10 gives 10000 ms each for connect
     * and read.
     */
    private fun testHttpViaVpn(url: String, timeoutSec: Int = 10): TestResult {
        return try {
            val start = System.currentTimeMillis()
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutSec * 1000
                readTimeout = timeoutSec * 1000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "mivano-diagnostics/1")
            }
            // Non-2xx codes return normally rather than throwing, so a 404 gives success=false
            // with the code and latency filled in.
            val code = conn.responseCode
            val latency = System.currentTimeMillis() - start
            conn.disconnect()
            TestResult(
                success = code in 200..299,
                responseCode = code,
                latencyMs = latency,
                error = null
            )
        } catch (e: Exception) {
            TestResult(
                success = false,
                responseCode = null,
                latencyMs = null,
                error = "${e.javaClass.simpleName}: ${e.message.orEmpty()}"
            )
        }
    }

    /**
     * Plain substring checks on the sanitized JSON text; each quoted word matches anywhere,
     * whether it appears as a key, tag or value.
     */
    private fun detectConfigIssues(config: String): String = buildString {
        appendLine("---- quick checks ----")
        appendLine("contains dns-remote: ${config.contains("\"dns-remote\"")}")
        appendLine("contains \"select\" tag/type: ${config.contains("\"select\"")}")
    }

    private fun analyzeOutboundVless(): String {
        val domains = listOf(
            "api.ipify.org",
            "example.com",
            "yandex.ru",
            "google.com",
            "youtube.com"
        )
        val lines = readBoxLogLines(4000)
        if (lines.isEmpty()) return "box.log not found or empty"

        val sb = StringBuilder()
        domains.forEach { domain ->
            val domainSeen = lines.any { it.contains(domain, ignoreCase = true) }
            val vlessForSame = lines.any { line ->
                line.contains(domain, ignoreCase = true) && line.contains("outbound/vless", ignoreCase = true)
            }
            val verdict = when {
                vlessForSame -> "\u2705 vless"
                domainSeen -> "\u26a0 domain seen, no vless"
                else -> "\u274c no domain activity"
            }
            sb.appendLine("$domain: $verdict")
        }
        // trimEnd drops the final newline so the next line in collectAll follows directly.
        return sb.toString().trimEnd()
    }

    /**
     * Streams the whole file with useLines for the total, so that count is not limited to 4000
     * lines. It then reads the file again for the count in the last 500 lines. If the log grows
     * between the two reads, the figures can disagree.
     */
    private fun getOutboundVlessStats(): String {
        val boxLog = File(context.filesDir, "mivano/box.log")
        if (!boxLog.exists()) {
            return "Total outbound/vless entries: box.log not found"
        }
        val total = runCatching {
            boxLog.useLines { seq -> seq.count { it.contains("outbound/vless", ignoreCase = true) } }
        }.getOrElse {
            return "Total outbound/vless entries: error ${it.message.orEmpty()}"
        }

        val recent = runCatching {
            val tail = tailFile(boxLog, 500)
            // On an empty file tailFile returns a single message line, which counts zero.
            tail.lines().count { it.contains("outbound/vless", ignoreCase = true) }
        }.getOrDefault(0)

        return "Total outbound/vless entries: $total (last 500 lines: $recent)"
    }

    /**
     * Matches keywords ignoring case over the last 4000 lines and keeps the latest 20 matches.
     * Both "canceled" and "cancelled" are listed because contains matches exact substrings only.
     */
    private fun getBoxErrors(): String {
        val lines = readBoxLogLines(4000)
        if (lines.isEmpty()) return "box.log not found or empty"

        val keywords = listOf("timeout", "closed pipe", "i/o timeout", "canceled", "cancelled")
        val matches = lines.filter { line ->
            val l = line.lowercase()
            keywords.any { kw -> l.contains(kw) }
        }.takeLast(20)

        return if (matches.isEmpty()) {
            "No recent timeout/canceled/closed-pipe errors"
        } else {
            matches.joinToString("\n")
        }
    }

    /**
     * Reports the sniff flags of the first inbound whose type is tun. optBoolean reads missing
     * flags as false. Read or parse failures produce the error text with the exception class.
     */
    private fun getSniffingStatus(): String {
        val configFile = File(context.filesDir, "mivano/config.json")
        if (!configFile.exists()) return "config.json not found"
        return runCatching {
            val root = JSONObject(configFile.readText(Charsets.UTF_8))
            // runCatching is inline, so this return leaves getSniffingStatus itself and skips
            // getOrElse.
            val inbounds = root.optJSONArray("inbounds") ?: return "inbounds not found"
            var result: String? = null
            for (i in 0 until inbounds.length()) {
                val o = inbounds.optJSONObject(i) ?: continue
                if (o.optString("type", "").equals("tun", ignoreCase = true)) {
                    val sniff = o.optBoolean("sniff", false)
                    val override = o.optBoolean("sniff_override_destination", false)
                    result = "tun inbound: sniff=$sniff, sniff_override_destination=$override"
                    break
                }
            }
            result ?: "tun inbound not found"
        }.getOrElse {
            "sniff status error: ${it.javaClass.simpleName} ${it.message.orEmpty()}"
        }
    }

    /**
     * Returns the trimmed body, or a failure string naming the exception. Its timeouts are seven
     * seconds, against ten in getIpViaVpn.
     */
    private fun fetchIpify(): String {
        return runCatching {
            val conn = (URL("https://api.ipify.org").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 7000
                readTimeout = 7000
                setRequestProperty("User-Agent", "mivano-diagnostics/1")
            }
            conn.inputStream.bufferedReader().use { it.readText().trim() }
        }.getOrElse { "request failed: ${it.javaClass.simpleName} ${it.message.orEmpty()}" }
    }

    private fun isVpnActive(): Boolean {
        // prepare returns null when the app already holds VPN consent. That alone doesn't mean a
        // tunnel is up, so the presence check must also pass.
        val prepareIntent = VpnService.prepare(context)
        return prepareIntent == null && VpnServicePresence.isVpnProcessOrServiceAlive(context)
    }

    /**
     * Returns the last lines joined by newlines. For failures it returns "Unable to read <name>:
     * ..." or "<name> is empty", and getBoxInboundSnippet compares against these, so rewording
     * them means changing that check too.
     */
    private fun tailFile(file: File, lines: Int): String {
        val all = runCatching { file.readLines() }.getOrElse { return "Unable to read ${file.name}: ${it.message}" }
        if (all.isEmpty()) return "${file.name} is empty"
        return all.takeLast(lines).joinToString("\n")
    }

    private fun runShell(command: String): String {
        // Running through sh -c lets pipes, || and redirections in command take effect.
        return runCommand("sh", "-c", command)
    }

    /**
     * Starts the process with stderr merged into stdout, waits at most four seconds, and returns
     * the trimmed output, read only after the process exits. A process still running is destroyed
     * and reported as "timeout: <cmd>". Any exception, such as a missing binary, yields "error:
     * <cmd> => <exception>".
     */
    private fun runCommand(vararg cmd: String): String {
        return runCatching {
            val process = ProcessBuilder(*cmd)
                .redirectErrorStream(true)
                .start()
            val finished = process.waitFor(4, TimeUnit.SECONDS)
            if (!finished) {
                process.destroy()
                // return@runCatching leaves only the lambda, so the timeout string becomes the
                // result.
                return@runCatching "timeout: ${cmd.joinToString(" ")}"
            }
            process.inputStream.bufferedReader().use { it.readText().trim() }
        }.getOrElse { "error: ${cmd.joinToString(" ")} => ${it.javaClass.simpleName} ${it.message.orEmpty()}" }
    }
}
