/*
 * Reorders a route's JSON rule list so managed UDP/443 rules come out in a fixed precedence, and
 * reports whether that order changed. `scan` records the positions that matter: the first H363
 * rule, the first H362 global reject, the first UDP/443 reject, and any unscoped bypass sitting
 * ahead of H362. `enforce` sorts the rules into buckets, rebuilds the array and compares a scan
 * taken before with one taken after. It touches nothing unless an H362-tagged global UDP/443
 * reject exists.
 */
package com.mivano.vpn

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object QuicH362RuleOrderEnforcer {

    const val VS_MANAGED_KEY = "_vs_managed"
    const val VS_MANAGED_H363 = "h363_doq_dns_udp443_ip_bypass"
    const val VS_MANAGED_H362_GLOBAL = "h362_packetaddr_xhttp_quic_reject_generic"

    data class Scan(
        val idxH363: Int,
        val idxH362Global: Int,
        /** Index of first unscoped UDP/443 bypass that occurs before H362 global reject; -1 if none. */
        val firstUnscopedUdp443BypassBeforeGlobal: Int,
        /** Index of first UDP/443 reject; -1 if none. */
        val firstAnyUdp443Reject: Int
    )

    /**
     * Returns -1 in any field that has no match. Entries that are not objects are skipped, and the
     * first match of each kind wins.
     */
    fun scan(rules: JSONArray, quicUdpBypassTag: String): Scan {
        var idxH363 = -1
        var idxH362 = -1
        var firstAnyReject = -1
        val bridge = quicUdpBypassTag.trim()
        val n = rules.length()
        for (i in 0 until n) {
            val r = rules.optJSONObject(i) ?: continue
            val managed = r.optString(VS_MANAGED_KEY, "")
            // The tag is matched exactly here, but an H362 rule also has to pass
            // `isGlobalUdp443Reject` to count.
            if (managed == VS_MANAGED_H363 && idxH363 < 0) idxH363 = i
            else if (managed == VS_MANAGED_H362_GLOBAL && idxH362 < 0 && isGlobalUdp443Reject(r)) idxH362 = i
            // This counts every UDP/443 reject, including scoped ones and the H362 rule itself.
            if (isUdp443(r) && r.optString("action", "").equals("reject", ignoreCase = true) && firstAnyReject < 0)
                firstAnyReject = i
        }
        var firstUnscopedBypass = -1
        /**
         * A blank bypass tag disables this search, so the field stays -1.
         */
        if (idxH362 >= 0 && bridge.isNotEmpty()) {
            for (i in 0 until idxH362) {
                val r = rules.optJSONObject(i) ?: continue
                if (!isUdp443(r) || r.optString("action", "").equals("reject", ignoreCase = true)) continue
                if (isManaged(r, VS_MANAGED_H363)) continue
                if (!r.optString("outbound", "").equals(bridge, ignoreCase = true)) continue
                // A bypass limited to a domain or CIDR is not unscoped, so it is ignored.
                if (hasDomainOrCidrQualifier(r)) continue
                firstUnscopedBypass = i
                break
            }
        }
        return Scan(idxH363, idxH362, firstUnscopedBypass, firstAnyReject)
    }

    /**
     * Reorders route rules as: UDP/53 DNS hijack rules, optional H363, scoped QUIC rejects, H362,
     * other route rules, then UDP/443 rules routed to the bypass tag. Only the first H362 and H363
     * managed rules are kept; nothing is changed when there is no H362 global reject.
     *
     * @return whether the scan differs after reordering or any UDP/443 bypass rules were moved to the end.
     */
    fun enforce(route: JSONObject, quicUdpBypassTag: String): Boolean {
        // A route without a rules array is reported as unchanged.
        val rules = route.optJSONArray("rules") ?: return false
        val beforeScan = scan(rules, quicUdpBypassTag)

        val hijack = ArrayList<JSONObject>()
        var h363: JSONObject? = null
        val scopedQuicReject = mutableListOf<JSONObject>()
        var h362Global: JSONObject? = null
        val unscopedUdp443Bypass = mutableListOf<JSONObject>()
        val middle = mutableListOf<JSONObject>()

        val bridge = quicUdpBypassTag.trim()

        val n = rules.length()
        for (i in 0 until n) {
            val r = rules.optJSONObject(i) ?: continue
            // Branch order decides ties. For example, an H362-tagged rule that fails
            // `isGlobalUdp443Reject` and is not a scoped reject falls through to the later
            // branches. Only the first H362 and first H363 rule are kept, so their duplicates are
            // silently dropped, along with non-object entries.
            when {
                isManaged(r, VS_MANAGED_H362_GLOBAL) && isGlobalUdp443Reject(r) -> if (h362Global == null) h362Global = r
                isManaged(r, VS_MANAGED_H363) -> if (h363 == null) h363 = r
                isUdp443(r) && r.optString("action", "").equals("reject", ignoreCase = true) && hasDomainOrCidrQualifier(r) ->
                    scopedQuicReject.add(r)
                // Unlike `scan`, this branch does not check for a domain or CIDR qualifier. Any
                // non-reject UDP/443 rule sent to the bypass tag is moved to the end.
                isUdp443(r) && bridge.isNotEmpty() &&
                    r.optString("outbound", "").equals(bridge, ignoreCase = true) &&
                    !r.optString("action", "").equals("reject", ignoreCase = true) &&
                    !isManaged(r, VS_MANAGED_H363) ->
                    unscopedUdp443Bypass.add(r)
                else -> middle.add(r)
            }
        }

        // This return runs before `route` is modified, so the rules stay exactly as they were.
        if (h362Global == null) return false

        val others = mutableListOf<JSONObject>()
        // DNS hijack rules are pulled only from the leftover bucket, which lets them lead the new
        // array.
        for (r in middle) {
            if (isUdp53HijackDns(r)) hijack.add(r) else others.add(r)
        }

        val newArr = JSONArray()
        for (r in hijack) newArr.put(r)
        if (h363 != null) newArr.put(h363)
        for (r in scopedQuicReject) newArr.put(r)
        newArr.put(h362Global)
        for (r in others) newArr.put(r)
        for (r in unscopedUdp443Bypass) newArr.put(r)

        // Example with tag "direct" and rules [udp/443 outbound "direct", H362 reject]. Before the
        // change, the scan finds a bypass at index 0 and H362 at index 1. Afterwards the order is
        // [H362, bypass], so H362 is at 0 and the bypass index is -1. The scans differ.
        val afterScan = scan(newArr, quicUdpBypassTag)
        route.put("rules", newArr)
        val orderChanged = beforeScan != afterScan
        // This is true whenever a bypass rule was moved, even if the scans match.
        val unsafeAfter = unscopedUdp443Bypass.isNotEmpty()
        return orderChanged || unsafeAfter
    }

    /**
     * The action counts if it contains "hijack" anywhere, ignoring case.
     */
    private fun isUdp53HijackDns(r: JSONObject): Boolean {
        if (!r.optString("network", "").equals("udp", ignoreCase = true)) return false
        val act = r.optString("action", "")
        if (!act.lowercase(Locale.ROOT).contains("hijack")) return false
        return matchesPort53(r)
    }

    /**
     * Accepts 53 as a number or trimmed string. A port array never matches here.
     */
    private fun matchesPort53(r: JSONObject): Boolean {
        val p = r.opt("port") ?: return false
        return when (p) {
            is Number -> p.toInt() == 53
            is String -> p.trim() == "53"
            else -> false
        }
    }

    private fun isManaged(r: JSONObject, tag: String): Boolean =
        r.optString(VS_MANAGED_KEY, "").equals(tag, ignoreCase = true)

    private fun isUdp443(r: JSONObject): Boolean =
        r.optString("network", "").equals("udp", ignoreCase = true) && matchesPort443(r)

    /**
     * A number is truncated with toInt, so 443.0 matches. An array matches if any element reads as
     * 443 through optInt. Ranges written as strings do not match.
     */
    private fun matchesPort443(r: JSONObject): Boolean {
        val p = r.opt("port") ?: return false
        return when (p) {
            is Number -> p.toInt() == 443
            is String -> p.trim() == "443"
            is JSONArray -> {
                for (j in 0 until p.length()) {
                    if (p.optInt(j) == 443) return true
                }
                false
            }
            else -> false
        }
    }

    /**
     * An empty array or empty string does not count as a qualifier. A non-empty array or string in
     * domain_suffix, domain or ip_cidr does.
     */
    private fun hasDomainOrCidrQualifier(r: JSONObject): Boolean {
        if (r.has("domain_suffix")) {
            val a = r.optJSONArray("domain_suffix")
            if (a != null && a.length() > 0) return true
            if (a == null && r.optString("domain_suffix", "").isNotEmpty()) return true
        }
        if (r.has("domain")) {
            val a = r.optJSONArray("domain")
            if (a != null && a.length() > 0) return true
            if (a == null && r.optString("domain", "").isNotEmpty()) return true
        }
        if (r.has("ip_cidr")) {
            val a = r.optJSONArray("ip_cidr")
            if (a != null && a.length() > 0) return true
            if (a == null && r.optString("ip_cidr", "").isNotEmpty()) return true
        }
        return false
    }

    /**
     * Global means a UDP/443 reject that carries no domain or CIDR restriction.
     */
    private fun isGlobalUdp443Reject(r: JSONObject): Boolean =
        r.optString("network", "").equals("udp", ignoreCase = true) &&
            matchesPort443(r) &&
            r.optString("action", "").equals("reject", ignoreCase = true) &&
            !hasDomainOrCidrQualifier(r)
}
