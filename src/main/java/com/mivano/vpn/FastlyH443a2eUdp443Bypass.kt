/*
 * Builds one JSON routing rule that matches UDP port 443 to the listed IPv4 CIDRs and sends that
 * traffic to an outbound the caller names. managedUdp443RuleSpec fills in the fixed fields and
 * trims the tag. buildManagedUdp443Rule then copies that spec into a JSONObject, turning the CIDR
 * list into a JSONArray.
 */
package com.mivano.vpn

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Опциональный rule-режим — обход UDP/443 (QUIC) для сетей Fastly мимо VPN.
 */
object FastlyH443a2eUdp443Bypass {
    const val MANAGED_RULE_VALUE = "h443a2e_fastly_udp443_udp_out"

    const val VS_MANAGED_JSON_KEY = "_vs_managed"

    val IPV4_CIDRS: List<String> =
        listOf(
            "151.101.0.0/16",
            "199.232.0.0/16",
        )

    const val OBSERVED_REJECT_SAMPLE_IP = "151.101.129.91"

    internal fun ipCidrsJsonArrayString(cidrs: List<String> = IPV4_CIDRS): String =
        cidrs.joinToString(separator = ",", prefix = "[", postfix = "]") { cidr -> "\"$cidr\"" }

    @Throws(JSONException::class)
    fun buildManagedUdp443Rule(udpBypassOutboundTag: String): JSONObject {
        val spec = managedUdp443RuleSpec(udpBypassOutboundTag)
        return JSONObject()
            .put(spec.vsManagedJsonKey, spec.vsManagedValue)
            .put("network", spec.network)
            .put("port", spec.port)
            .put("ip_cidr", JSONArray(ipCidrsJsonArrayString(spec.ipCidrs)))
            .put("outbound", spec.outbound)
    }

    data class ManagedUdp443RuleSpec(
        val vsManagedJsonKey: String = VS_MANAGED_JSON_KEY,
        val vsManagedValue: String = MANAGED_RULE_VALUE,
        val network: String = "udp",
        val port: Int = 443,
        val ipCidrs: List<String> = IPV4_CIDRS,
        val outbound: String,
    )

    /**
     * A tag of only spaces trims to an empty outbound and still produces a rule.
     */
    fun managedUdp443RuleSpec(udpBypassOutboundTag: String): ManagedUdp443RuleSpec =
        ManagedUdp443RuleSpec(outbound = udpBypassOutboundTag.trim())
}
