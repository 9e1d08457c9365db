/*
 * Persists activation, the per-app VPN selection, API mirrors, VPN profile bodies, pay-api
 * Telegram and REALITY routing hints, caches and one-shot flags. All of it lives in one
 * EncryptedSharedPreferences instance that the companion object creates lazily and shares across
 * the process, and the VPN mode and app list are also copied to a plain prefs file. The
 * constructor runs one-shot repairs and migrations in a fixed order. Server data enters through
 * applyPayApiTelegramRoutingHints and the ingest methods; the former also drops the cached
 * VLESS-TCP share when a REALITY parameter changes. The is* and should* predicates derive routing
 * choices from the stored strings, and the scrub, repair and promote methods rewrite contradictory
 * hint combinations.
 */
package com.mivano.utils

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivano.data.ApiGson
import com.mivano.data.ApiUrlState
import com.mivano.data.VlessEndpointRotation
import com.mivano.data.models.ConfigResponse
import com.mivano.data.models.PricingPlan
import com.mivano.data.models.Subscription
import com.mivano.data.models.VpnEndpointDto
import com.mivano.data.models.VpnStatusResponse
import com.mivano.debug.DebugC9b0c0Log
import com.mivano.debug.SessionRuntimeLog
import com.mivano.debug.Ve892DiagLog
import com.mivano.vpn.VlessTcpRealityCache
import com.mivano.vpn.ensureVlessXhttpTlsProfileHasDlH2
import com.mivano.vpn.isPlainTlsVlessXhttpUri
import com.mivano.vpn.resolveVlessXhttpDlParam
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Состояние приложения в [EncryptedSharedPreferences]; выбор VPN-приложений дублируется в обычные prefs.
 */
class PreferencesManager(context: Context) {

    /**
     * Application context rather than the one passed in, so a long-lived manager does not keep an
     * Activity alive; used for prefs, files and the content resolver.
     */
    private val appContext = context.applicationContext
    /**
     * Per-instance monitor for getOrCreatePayApiBindingDeviceId, so concurrent first calls on the
     * same manager do not each generate and store a different id.
     */
    private val payApiBindingDeviceIdLock = Any()
    /**
     * Gson for the mirror list, pricing cache and endpoint cache; the subscription goes through
     * ApiGson.gson instead, and each key is read back with the same Gson that wrote it.
     */
    private val gson = Gson()
    /**
     * Unencrypted copy of the VPN mode and selected apps, written by every selection setter. It
     * survives when the encrypted file is deleted during recovery in
     * createEncryptedPrefsWithRecoveryStatic, and restoreVpnSelectionFromBackupIfNeeded copies it
     * back.
     */
    private val selectionBackupPrefs: SharedPreferences =
        appContext.getSharedPreferences("vpn_selection_backup", Context.MODE_PRIVATE)

    /**
     * The steps run in this order: activation flag, then route policy, then restoring the
     * selection from the backup, and only then the selected-only-self migration, so that migration
     * also sees a selection that was just restored.
     */
    init {
        val existingUuid = getPrefs().getString(KEY_USER_UUID, null)
        // A stored UUID without the activated flag is taken as an activated install; commit()
        // writes the flag synchronously during construction.
        if (!existingUuid.isNullOrBlank() && !getPrefs().getBoolean(KEY_IS_ACTIVATED, false)) {
            getPrefs().edit().putBoolean(KEY_IS_ACTIVATED, true).commit()
        }
        applyEmbeddedDomainRoutePolicyHealingOnce()
        restoreVpnSelectionFromBackupIfNeeded()
        migrateSelectedOnlySelfToAllV1()
    }

    /**
     * Every access goes through the shared companion instance, so the first call may create or
     * recover the encrypted file and later calls return the cached object.
     */
    private fun getPrefs(): SharedPreferences = sharedEncryptedPrefs(appContext)

    /** Однократно включает встроенную политику доменной маршрутизации. */
    private fun applyEmbeddedDomainRoutePolicyHealingOnce() {
        // The applied flag makes the forced enable happen once per data set: afterwards the
        // useEmbeddedDomainRoutePolicy setter may turn the policy off and it stays off. clear()
        // removes the flag, so the next construction enables the policy again.
        if (getPrefs().getBoolean(KEY_EMBEDDED_DOMAIN_ROUTE_POLICY_HEALING_V1_APPLIED, false)) return
        // Read only for the log; the default true matches the property getter's default.
        val before = getPrefs().getBoolean(KEY_USE_EMBEDDED_DOMAIN_ROUTE_POLICY_V1, true)
        getPrefs().edit()
            .putBoolean(KEY_USE_EMBEDDED_DOMAIN_ROUTE_POLICY_V1, true)
            .putBoolean(KEY_EMBEDDED_DOMAIN_ROUTE_POLICY_HEALING_V1_APPLIED, true)
            .commit()
        DebugC9b0c0Log.append(
            appContext,
            "H-heal-embedded",
            "PreferencesManager.applyEmbeddedDomainRoutePolicyHealingOnce",
            "embedded domain route policy one-shot sync",
            mapOf("before" to before.toString(), "after" to "true"),
            "post-heal",
        )
    }

    /**
     * Seeds go through the same normalization as server mirrors. Entries that fail are dropped,
     * and distinct() merges those that normalize to the same base, so the result can be shorter
     * than the literal list.
     */
    private fun buildDefaultMirrorSeeds(): List<String> =
        listOf("https://api.service.example/", "https://api.service.example/")
            .mapNotNull { normalizeApiBaseForMirror(it) }
            .distinct()

    private fun clearXhttpRolloutCachesIfFeatureOff() {}

    /** Тело профиля для активной полосы: REALITY-альтернатива или основной TLS. */
    private fun computeEffectiveVpnBodyForLanes(publicPrimary: String): String {
        val alt = getPrefs().getString(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2, null)?.trim().orEmpty()
        if (userConfigActiveProfileLane() != USERCONFIG_PROFILE_LANE_REALITY) return publicPrimary
        if (alt.isNotEmpty()) return alt
        // The lane says REALITY but no alternative is stored. The lane key is removed with
        // commit(), so userConfigActiveProfileLane() reports main TLS again and the stored lane
        // matches the body being returned.
        forceUserConfigLaneMainTlsCommit()
        return publicPrimary
    }

    /**
     * Writes the key's current value back into the given editor, or removes the key when it is
     * null or blank, so a blank stored string disappears on the next flush.
     */
    private fun copyPayApiStringPref(editor: SharedPreferences.Editor, key: String) {
        val value = getPrefs().getString(key, null)
        if (!value.isNullOrBlank()) {
            editor.putString(key, value)
        } else {
            editor.remove(key)
        }
    }

    /**
     * Removing the key is enough instead of writing USERCONFIG_PROFILE_LANE_MAIN_TLS, because
     * userConfigActiveProfileLane() treats a missing key as main TLS.
     */
    private fun forceUserConfigLaneMainTlsCommit() {
        getPrefs().edit().remove(KEY_USERCONFIG_ACTIVE_PROFILE_LANE_V2).commit()
    }

    /**
     * The camelCase key wins: if it is present, the snake_case key is not consulted even when
     * camelCase is false. A JSON boolean is taken as is. Any other primitive is true only for the
     * string forms "true" (any case) or "1", so {"disable_reality_sidecar":"1"} gives true and
     * {"disableRealitySidecar":0} gives false. Objects, arrays, JSON null and an absent extra give
     * false.
     */
    private fun isIncomingPayApiDisableRealitySidecarVe887(response: ConfigResponse): Boolean {
        val extra = response.clientXhttpExtra ?: return false
        val element = extra.get("disableRealitySidecar") ?: extra.get("disable_reality_sidecar") ?: return false
        return when {
            element.isJsonPrimitive && element.asJsonPrimitive.isBoolean -> element.asBoolean
            element.isJsonPrimitive ->
                element.asString.trim().equals("true", ignoreCase = true) || element.asString.trim() == "1"
            else -> false
        }
    }

    /**
     * An empty tag counts as an xhttp/proxy tag, so all three outbounds must be empty, "proxy" or
     * "xhttp". Then either the hint names ve811 or xhttp_hybrid_telegram, or the upload tag itself
     * must be "proxy" or "xhttp". With every field null the result is false, while upload "xhttp"
     * alone gives true.
     */
    private fun isIncomingPayApiTelegramFullXhttpVe811(response: ConfigResponse): Boolean {
        fun isXhttpProxyTag(tag: String?): Boolean {
            val t = tag?.trim()?.lowercase().orEmpty()
            return t.isEmpty() || t == "proxy" || t == "xhttp"
        }
        if (!isXhttpProxyTag(response.telegramUploadOutbound)) return false
        if (!isXhttpProxyTag(response.telegramDcOutbound)) return false
        if (!isXhttpProxyTag(response.telegramOutbound)) return false
        val hint = response.telegramRouteHint?.trim()?.lowercase().orEmpty()
        if (hint.contains("ve811") || hint.contains("xhttp_hybrid_telegram")) return true
        val upload = response.telegramUploadOutbound?.trim()?.lowercase().orEmpty()
        return upload == "proxy" || upload == "xhttp"
    }

    /**
     * Mirrors isPayApiTelegramRealityUploadProfileVe881 for a response that is not stored yet,
     * with two differences. A response whose extra disables the REALITY sidecar is never a REALITY
     * upload profile. Only the upload tag is checked for a VLESS-TCP tag, not the media or general
     * outbound.
     */
    private fun isIncomingPayApiTelegramRealityUploadProfileVe881(response: ConfigResponse): Boolean {
        if (isIncomingPayApiTelegramFullXhttpVe811(response)) return false
        if (isIncomingPayApiDisableRealitySidecarVe887(response)) return false
        val upload = response.telegramUploadOutbound?.trim()?.lowercase().orEmpty()
        if (isPayApiVlessTcpOutboundTag(upload)) return true
        val hint = response.telegramRouteHint?.trim()?.lowercase().orEmpty()
        if (hint.contains("ve835")) return true
        if (hint.contains("ve810") && hint.contains("reality")) return true
        if (hint.contains("reality_upload")) return true
        return false
    }

    /** Отладочная запись JSON-строкой в файл приложения. */
    private fun logDebugSession3f7df5Prefs(
        hypothesisId: String,
        location: String,
        message: String,
        data: Map<String, String>,
        runId: String = "pre-fix",
    ) {
        // Failures while building the JSON or writing the file are swallowed, so logging never
        // throws into the caller. Each call appends one JSON object per line to a file under
        // filesDir.
        runCatching {
            val obj = JSONObject()
            obj.put("sessionId", "3f7df5")
            obj.put("runId", runId)
            obj.put("hypothesisId", hypothesisId)
            obj.put("location", location)
            obj.put("message", message)
            obj.put("timestamp", System.currentTimeMillis())
            val dataObj = JSONObject()
            for ((key, value) in data) {
                dataObj.put(key, value)
            }
            obj.put("data", dataObj)
            File(appContext.filesDir, "debug-3f7df5.log").appendText(obj.toString() + "\n")
        }
    }

    private fun logPlainTlsXhttpDlParamAfterIngest(profile: String) {
        val line = profile.lineSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("vless://", ignoreCase = true) } ?: return
        val uri = runCatching { Uri.parse(line) }.getOrNull() ?: return
        if (!isPlainTlsVlessXhttpUri(uri)) return
        // The dl value as written in the link, set beside what resolveVlessXhttpDlParam derives.
        // Both are logged, but only the literal query value decides the warning below.
        val queryDl = uri.getQueryParameter("dl")?.trim()?.lowercase().orEmpty()
        val resolved = resolveVlessXhttpDlParam(uri).orEmpty()
        runCatching {
            // The file sits in a subdirectory, so that is created first. Any IO failure is
            // swallowed, and the warning and session log still run.
            File(appContext.filesDir, "mivano").mkdirs()
            File(appContext.filesDir, "mivano/profile_dl_param.txt")
                .writeText(if (queryDl.isNotEmpty()) queryDl else "missing")
        }
        if (queryDl != "h2") {
            OffLog.w(
                TAG,
                "VE748: vless:// query dl=${queryDl.ifEmpty { "missing" }} (нужен dl=h2 в ссылке; resolved=$resolved)",
            )
        }
        SessionRuntimeLog.log(
            runId = "2749d2",
            hypothesisId = "H-dl-h2",
            location = "PreferencesManager.logPlainTlsXhttpDlParamAfterIngest",
            message = "profile_dl_after_ingest",
            data = mapOf(
                "query_dl" to queryDl.ifEmpty { "missing" },
                "resolved_dl" to resolved.ifEmpty { "none" },
            ),
        )
    }

    private fun logXhttpRealityIngestObservability(reason: String, primaryLength: Int, altLength: Int) {}

    /**
     * Reached only when no usable stored list exists. A legacy failover state "secondary" maps to
     * index 1 if there are at least two seeds, otherwise to 0. The index is written directly, not
     * through apiActiveMirrorIndex, so the legacy failover key stays as it was.
     */
    private fun migrateLegacyFailoverToMirrorList(): List<String> {
        val seeds = buildDefaultMirrorSeeds()
        if (seeds.isEmpty()) return seeds
        val index =
            if (getPrefs().getString(KEY_FAILOVER_ACTIVE_ENDPOINT, "primary") == "secondary" && seeds.size > 1) 1 else 0
        saveApiMirrorList(seeds)
        getPrefs().edit().putInt(KEY_API_ACTIVE_MIRROR_INDEX, index).apply()
        return seeds
    }

    /** Режим «selected» только с собственным пакетом переводится в «all» (однократно). */
    private fun migrateSelectedOnlySelfToAllV1() {
        if (getPrefs().getBoolean(KEY_MIGRATE_SELECTED_ONLY_SELF_TO_ALL_V1, false)) return
        val selfPackage = appContext.packageName
        val mode = getPrefs().getString(KEY_VPN_MODE, "all") ?: "all"
        val apps = getPrefs().getStringSet(KEY_SELECTED_APPS, emptySet()) ?: emptySet()
        // Only the exact case is switched to "all" with an empty set: mode "selected" with a
        // one-element set holding this app's own package.
        if (mode == "selected" && apps.size == 1 && apps.contains(selfPackage)) {
            // saveVpnSelectionSync runs while the log message is built. Kotlin evaluates the
            // argument before OffLog.i is entered, so the switch and its backup write happen in
            // any case.
            OffLog.i(
                TAG,
                "migrateSelectedOnlySelfToAllV1: switched selected-only-self -> all ok=" +
                    saveVpnSelectionSync("all", emptySet()),
            )
        }
        // The done flag is set even when nothing changed, so later constructions skip the check;
        // clear() removes it again.
        getPrefs().edit().putBoolean(KEY_MIGRATE_SELECTED_ONLY_SELF_TO_ALL_V1, true).apply()
    }

    /**
     * Keeps letters, digits and underscores, at most 48 of them, and uses "n" when nothing is
     * left; "wifi:Home-5G" becomes "mtu_cap_v1_wifiHome5G". Network keys that differ only in
     * dropped characters, such as "a-b" and "ab", share one entry.
     */
    private fun mtuCacheStorageKey(networkKey: String): String {
        val safe = networkKey.filter { it.isLetterOrDigit() || it == '_' }.take(48)
        return KEY_MTU_CACHE_PREFIX + safe.ifEmpty { "n" }
    }

    /**
     * Blank input and any exception from ApiUrlState.normalizeOrFallback give null, so one bad
     * entry is skipped instead of failing the whole list.
     */
    private fun normalizeApiBaseForMirror(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        return try {
            ApiUrlState.normalizeOrFallback(trimmed)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads a JSON array string and keeps the trimmed, non-empty string form of each element, so
     * ["a", " ", 3] gives ["a", "3"]. A missing, blank or malformed value gives an empty list.
     */
    private fun parsePayApiStringListJson(key: String): List<String> {
        val raw = getPrefs().getString(key, null)?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Malformed or blank JSON is replaced by an empty object, which drops its old content. The
     * flag is added unless either spelling is already true: null becomes
     * {"disableRealitySidecar":true}, and an object already holding disable_reality_sidecar true
     * keeps its content.
     */
    private fun patchPayApiClientXhttpExtraDisableRealitySidecarVe926(existing: String?): String {
        val obj = runCatching {
            JSONObject(existing?.takeIf { it.isNotBlank() } ?: "{}")
        }.getOrElse { JSONObject() }
        if (!obj.optBoolean("disableRealitySidecar", false) && !obj.optBoolean("disable_reality_sidecar", false)) {
            obj.put("disableRealitySidecar", true)
        }
        return obj.toString()
    }

    /**
     * A stored list is normalized and deduplicated on every read. When it is absent, unparsable or
     * empty after normalization, the method falls through to migrateLegacyFailoverToMirrorList, so
     * reading apiMirrorList can write prefs.
     */
    private fun readOrMigrateApiMirrorList(): List<String> {
        val raw = getPrefs().getString(KEY_API_MIRROR_LIST, null)
        if (!raw.isNullOrBlank()) {
            val stored = runCatching {
                val t = object : TypeToken<List<String>>() {}.type
                val list: List<String>? = gson.fromJson(raw, t)
                (list ?: emptyList()).mapNotNull { normalizeApiBaseForMirror(it) }.distinct()
            }.getOrNull()
            if (!stored.isNullOrEmpty()) return stored
        }
        return migrateLegacyFailoverToMirrorList()
    }

    /**
     * Same parsing as parsePayApiStringListJson; used for the payment web lists.
     */
    private fun readStringListJson(key: String): List<String> {
        val raw = getPrefs().getString(key, null)?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    arr.optString(i, "").trim().takeIf { it.isNotEmpty() }?.let { add(it) }
                }
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Runs only when the encrypted store has no selected apps and the backup holds a mode, as
     * after the encrypted file was wiped and recreated. The backup's app set may itself be empty.
     */
    private fun restoreVpnSelectionFromBackupIfNeeded() {
        val current = getPrefs().getStringSet(KEY_SELECTED_APPS, null)
        if (!current.isNullOrEmpty()) return
        val mode = selectionBackupPrefs.getString(KEY_VPN_MODE, null) ?: return
        val apps = selectionBackupPrefs.getStringSet(KEY_SELECTED_APPS, emptySet()) ?: emptySet()
        // Copied into a new HashSet, so the stored set is not the instance owned by the backup
        // prefs, which the SharedPreferences contract says callers must not modify.
        getPrefs().edit()
            .putString(KEY_VPN_MODE, mode)
            .putStringSet(KEY_SELECTED_APPS, HashSet(apps))
            .apply()
    }

    /**
     * An empty list is never stored, so readOrMigrateApiMirrorList keeps a previous list; commit()
     * makes the write synchronous.
     */
    private fun saveApiMirrorList(hosts: List<String>) {
        if (hosts.isEmpty()) return
        getPrefs().edit().putString(KEY_API_MIRROR_LIST, gson.toJson(hosts)).commit()
    }

    /**
     * Both keys are written in one edit so mode and apps in the backup stay paired; apply() writes
     * asynchronously.
     */
    private fun saveVpnSelectionBackup(mode: String, apps: Set<String>) {
        selectionBackupPrefs.edit()
            .putString(KEY_VPN_MODE, mode)
            .putStringSet(KEY_SELECTED_APPS, HashSet(apps))
            .apply()
    }

    /**
     * The ingested TLS primary wins, and a legacy profile in vpnConfig is the fallback. Both are
     * trimmed, and blank values count as absent.
     */
    private fun tlsOffloadPrimaryOrLegacy(): String? {
        getPrefs().getString(KEY_USERCONFIG_TLS_OFFLOAD_PRIMARY_V2, null)
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        return vpnConfig?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Entries are trimmed and empty ones dropped. An empty input stores "[]" instead of removing
     * the key, and reads back as an empty list either way.
     */
    private fun writeStringListJson(key: String, values: List<String>) {
        val arr = JSONArray()
        values.map { it.trim() }.filter { it.isNotEmpty() }.forEach { arr.put(it) }
        getPrefs().edit().putString(key, arr.toString()).apply()
    }

    /**
     * Clamps the active index to the last mirror: with 3 mirrors and index 5 it becomes 2, and
     * through the setter the failover endpoint becomes "secondary". Nothing happens when the list
     * is empty, and reading apiMirrorList may first run the mirror migration.
     */
    fun applyApiActiveIndexBounds() {
        val size = apiMirrorList.size
        if (size == 0) return
        if (apiActiveMirrorIndex >= size) apiActiveMirrorIndex = size - 1
    }

    /** Сохраняет подсказки маршрутизации Telegram/REALITY из ответа pay-api. */
    fun applyPayApiTelegramRoutingHints(response: ConfigResponse) {
        // Previous values are read before any edit. The editor is committed only at the end, so
        // every getter used below, including the prev reads in the REALITY blocks, sees the state
        // from before this call.
        val prevOutbound = payApiTelegramOutbound
        val prevUpload = payApiTelegramUploadOutbound
        val prevHint = payApiTelegramRouteHint?.lowercase().orEmpty()
        val prevRealityUploadProfile = isPayApiTelegramRealityUploadProfileVe881()
        val incomingHint = response.telegramRouteHint?.trim()?.lowercase().orEmpty()
        val incomingUpload = response.telegramUploadOutbound?.trim()?.lowercase().orEmpty()
        val incomingRealityUploadProfile = isIncomingPayApiTelegramRealityUploadProfileVe881(response)
        val incomingFullXhttp = isIncomingPayApiTelegramFullXhttpVe811(response)
        val incomingVlessTcp = response.vlessTcp?.trim().orEmpty()
        val validRealityUploadShare = VlessTcpRealityCache.isValidRealityUploadShare(incomingVlessTcp)
        // Any of three stored signals counts as full xhttp: the effective predicate, a stored hint
        // naming ve811, or a stored extra that disables the REALITY sidecar. When it holds,
        // REALITY upload is not forced below.
        val storedFullXhttp = isPayApiTelegramFullXhttpVe811Effective() ||
            prevHint.contains("ve811") ||
            isPayApiClientXhttpDisableRealitySidecarStored()
        // Keeps the stored Telegram outbound tags when the stored state is a REALITY upload
        // profile, the response is not, and the response looks like a partial xhttp switch.
        // Example: stored upload "vless_tcp", response upload "proxy", dc "direct", no hint.
        // Because dc is not an xhttp tag the response is not full xhttp, nor a REALITY profile,
        // and its upload is "proxy", so keep is true and the tag writes below are skipped.
        val keepStoredRealityUpload = !incomingFullXhttp &&
            prevRealityUploadProfile &&
            !incomingRealityUploadProfile &&
            (
                incomingHint.contains("ve811") ||
                    incomingUpload == "proxy" ||
                    incomingUpload == "xhttp" ||
                    (incomingUpload.isEmpty() && incomingHint.isNotEmpty())
                )
        val editor = getPrefs().edit()
        // Only non-blank response fields are written; a missing field keeps the stored value
        // rather than clearing it.
        if (!keepStoredRealityUpload) {
            response.telegramMediaOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, it) }
            response.telegramUploadOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, it) }
            response.telegramDcOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_DC_OUTBOUND, it) }
            response.telegramOutbound?.trim()?.takeIf { it.isNotEmpty() }?.let { tag ->
                editor.putString(KEY_PAY_API_TELEGRAM_OUTBOUND, tag)
                // A VLESS-TCP general outbound is copied to the upload, DC and media keys,
                // overriding what was put above. The cached share is dropped only when the stored
                // outbound was not already a VLESS-TCP tag, so repeating the same response keeps
                // it.
                if (isPayApiVlessTcpOutboundTag(tag)) {
                    editor.putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, tag)
                    editor.putString(KEY_PAY_API_TELEGRAM_DC_OUTBOUND, tag)
                    editor.putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, tag)
                    if (!isPayApiVlessTcpOutboundTag(prevOutbound)) {
                        editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
                    }
                }
            }
            response.telegramRouteHint?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_ROUTE_HINT, it) }
        }
        // Upload and media are forced to vless_tcp when the response carries a valid REALITY
        // upload share or marks a REALITY upload profile, unless the response or the stored state
        // is full xhttp. This runs after the block above and overrides its tags.
        if (!incomingFullXhttp && !storedFullXhttp && (validRealityUploadShare || incomingRealityUploadProfile)) {
            editor.putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, "vless_tcp")
            editor.putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, "vless_tcp")
        }
        // Whatever the keep decision was, a full-xhttp response writes its own non-blank tags and
        // hint. The cached share is dropped unless the response itself carries a valid REALITY
        // upload share.
        if (incomingFullXhttp) {
            response.telegramUploadOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, it) }
            response.telegramMediaOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, it) }
            response.telegramDcOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_DC_OUTBOUND, it) }
            response.telegramOutbound?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_OUTBOUND, it) }
            response.telegramRouteHint?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { editor.putString(KEY_PAY_API_TELEGRAM_ROUTE_HINT, it) }
            if (!validRealityUploadShare) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
            logDebugSession3f7df5Prefs(
                "H-VE940",
                "PreferencesManager.applyPayApiTelegramRoutingHints",
                "ve940_accept_server_ve811",
                mapOf(
                    "hint" to incomingHint.take(48),
                    "upload" to incomingUpload.take(16),
                    "cleared_vless" to (!validRealityUploadShare).toString(),
                ),
                "ve940",
            )
        }
        // A refresh is needed when the response newly becomes a REALITY upload profile, or brings
        // a valid share while the stored upload was not a VLESS-TCP tag. A hint switch from ve811
        // to ve835 also counts. Either case clears the one-shot fetch skip and the manual endpoint
        // pin.
        val needRealityUploadRefresh = (incomingRealityUploadProfile && !prevRealityUploadProfile) ||
            (validRealityUploadShare && !isPayApiVlessTcpOutboundTag(prevUpload))
        val switchedVe811ToVe835 = incomingHint.contains("ve835") &&
            prevHint.contains("ve811") && !prevHint.contains("ve835")
        if (needRealityUploadRefresh || switchedVe811ToVe835) {
            editor.putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
            editor.putBoolean(KEY_MANUAL_ENDPOINT_PINNED, false)
            if (validRealityUploadShare && !isPayApiVlessTcpOutboundTag(prevUpload)) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        // Lists are stored as JSON array strings; an empty or missing list leaves the previous
        // value in place.
        response.routeMediaCidr?.takeIf { it.isNotEmpty() }
            ?.let { editor.putString(KEY_PAY_API_ROUTE_MEDIA_CIDR_JSON, JSONArray(it).toString()) }
        response.telegramRouteDomains?.takeIf { it.isNotEmpty() }
            ?.let { editor.putString(KEY_PAY_API_TELEGRAM_ROUTE_DOMAINS_JSON, JSONArray(it).toString()) }
        response.noTelegramMediaDirect?.let { editor.putBoolean(KEY_PAY_API_NO_TELEGRAM_MEDIA_DIRECT, it) }
        // Values outside 1..8 are ignored and the previous value stays, matching the range the
        // getter accepts.
        response.telegramUploadMaxParallel?.takeIf { it in 1..8 }
            ?.let { editor.putInt(KEY_PAY_API_TELEGRAM_UPLOAD_MAX_PARALLEL, it) }
        // The extra object is stored whenever present, even if empty. It replaces any earlier one,
        // including a disableRealitySidecar flag set by the scrub.
        response.clientXhttpExtra?.let { editor.putString(KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON, it.toString()) }
        // Changing an already stored policy drops the cached share, but setting it for the first
        // time does not; the comparison ignores case.
        response.telegramXhttpInboundPolicy?.trim()?.takeIf { it.isNotEmpty() }?.let { policy ->
            val prev = payApiTelegramXhttpInboundPolicy
            editor.putString(KEY_PAY_API_TELEGRAM_XHTTP_INBOUND_POLICY, policy)
            if (!prev.isNullOrEmpty() && !prev.equals(policy, ignoreCase = true)) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.realityNginxSniRoute?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { editor.putString(KEY_PAY_API_REALITY_NGINX_SNI_ROUTE, it) }
        // Each REALITY or VLESS-TCP dial parameter below follows one rule: store the new value,
        // and if a different value was stored before, remove the cached VLESS-TCP share. Ports
        // must be in 1..65535 and compare numerically, while hosts and dials compare ignoring
        // case. The SNI route above and the TLS SNI below are stored without this check.
        response.realityPrimaryPort?.takeIf { it in 1..65535 }?.let { port ->
            val prev = payApiRealityPrimaryPort
            editor.putInt(KEY_PAY_API_REALITY_PRIMARY_PORT, port)
            if (prev != null && prev != port) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.realityPublicPort?.takeIf { it in 1..65535 }?.let { port ->
            val prev = payApiRealityPublicPort
            editor.putInt(KEY_PAY_API_REALITY_PUBLIC_PORT, port)
            if (prev != null && prev != port) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.realityStreamDialHost?.trim()?.takeIf { it.isNotEmpty() }?.let { host ->
            val prev = payApiRealityStreamDialHost
            editor.putString(KEY_PAY_API_REALITY_STREAM_DIAL_HOST, host)
            if (!prev.isNullOrEmpty() && !prev.equals(host, ignoreCase = true)) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.realityFallbackDial?.trim()?.takeIf { it.isNotEmpty() }?.let { dial ->
            val prev = payApiRealityFallbackDial
            editor.putString(KEY_PAY_API_REALITY_FALLBACK_DIAL, dial)
            if (!prev.isNullOrEmpty() && !prev.equals(dial, ignoreCase = true)) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.vlessTcpDialHost?.trim()?.takeIf { it.isNotEmpty() }?.let { host ->
            val prev = payApiVlessTcpDialHost
            editor.putString(KEY_PAY_API_VLESS_TCP_DIAL_HOST, host)
            if (!prev.isNullOrEmpty() && !prev.equals(host, ignoreCase = true)) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
            }
        }
        response.realityTlsSni?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { editor.putString(KEY_PAY_API_REALITY_TLS_SNI, it) }
        // The first epoch is stored with no side effects. An epoch that differs from a stored one
        // drops the cached share and clears both the fetch skip and the manual endpoint pin; the
        // comparison uses trimmed strings.
        response.configEpoch?.trim()?.takeIf { it.isNotEmpty() }?.let { epoch ->
            val prev = getPrefs().getString(KEY_PAY_API_CONFIG_EPOCH, null)?.trim().orEmpty()
            editor.putString(KEY_PAY_API_CONFIG_EPOCH, epoch)
            if (prev.isNotEmpty() && prev != epoch) {
                editor.remove(KEY_USERCONFIG_VLESS_TCP_V1)
                editor.putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
                editor.putBoolean(KEY_MANUAL_ENDPOINT_PINNED, false)
            }
        }
        // Revision 0 is valid, and the stored default -1 means none yet. Only a change between two
        // stored revisions clears the fetch skip, so 3 after 3 does nothing and 4 after 3 clears
        // it.
        response.xhttpWebTuningRev?.takeIf { it >= 0 }?.let { rev ->
            val prev = getPrefs().getInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, -1)
            editor.putInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, rev)
            if (prev >= 0 && prev != rev) {
                editor.putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
            }
        }
        // All edits are applied together by one commit(), which writes synchronously.
        editor.commit()
    }

    /**
     * Records metadata after a successful VPN config fetch. The outbound hint comes from the API
     * value when it normalizes, otherwise from the server in the raw profile, and if neither does
     * the previous hint stays. The profile address host uses the given value if non-blank, else
     * the extracted server, else null, which removes it. The transport-log host always takes the
     * raw API hint, null included, and a blank disclaimer code becomes "none".
     */
    fun applySuccessfulVpnConfigFields(
        endpoints: List<VpnEndpointDto>?,
        outboundHostHint: String?,
        profileAddressHost: String?,
        egressDisclaimerCode: String?,
        rawProfile: String,
    ) {
        endpoints?.takeIf { it.isNotEmpty() }?.let { setVpnEndpointsCache(it) }
        val fromApi = VpnApiMetadataMerge.normalizeOutboundHintIpv4(outboundHostHint?.trim())
        val fromProfile = VpnApiMetadataMerge.normalizeOutboundHintIpv4(
            VlessEndpointRotation.extractOutboundServerFromProfileRaw(rawProfile)?.trim(),
        )
        if (fromApi != null) {
            lastOutboundHostHint = fromApi
        } else if (fromProfile != null) {
            lastOutboundHostHint = fromProfile
        }
        lastProfileAddressHost = profileAddressHost?.takeIf { it.isNotBlank() }
            ?: (VlessEndpointRotation.extractOutboundServerFromProfileRaw(rawProfile) ?: "").trim()
                .takeIf { it.isNotEmpty() }
        setLastSelectedOutboundHostForTransportLog(outboundHostHint)
        lastEgressDisclaimerCode = egressDisclaimerCode?.trim()?.takeIf { it.isNotEmpty() } ?: "none"
    }

    /**
     * Wipes both stores, so the selection cannot be restored from the backup and the one-shot
     * flags are gone. The next construction reruns the route policy enable and the
     * selected-only-self migration.
     */
    fun clear() {
        getPrefs().edit().clear().apply()
        selectionBackupPrefs.edit().clear().apply()
    }

    fun clearProbeSuggestedUserConfigRefresh() {
        getPrefs().edit().putBoolean(KEY_PROBE_SUGGEST_USER_CONFIG_REFRESH_V1, false).apply()
    }

    /** Сбрасывает кэш VLESS-TCP, если он не годится для upload. */
    fun clearVlessTcpShareCacheIfInvalidVe882(): Boolean {
        // Returns false and changes nothing when the cache is ready for upload, or when it holds
        // neither a share nor a JSON outbound. Otherwise both are removed through their setters,
        // which treat an empty string as a remove, and true is returned.
        if (isVlessTcpRealityCacheReadyForUpload()) return false
        val hadShare = (vlessTcpShareCached()?.length ?: 0) > 0
        val hadJson = !vlessTcpOutboundJsonCached().isNullOrBlank()
        if (!hadShare && !hadJson) return false
        setVlessTcpShareCached("")
        setVlessTcpOutboundJsonCached("")
        return true
    }

    /**
     * Read-then-reset under this instance's monitor, so among callers on the same manager only one
     * sees true for each suggestion. The two consume methods below follow the same pattern.
     */
    @Synchronized
    fun consumeProbeSuggestedUserConfigRefresh(): Boolean {
        if (!getPrefs().getBoolean(KEY_PROBE_SUGGEST_USER_CONFIG_REFRESH_V1, false)) return false
        getPrefs().edit().putBoolean(KEY_PROBE_SUGGEST_USER_CONFIG_REFRESH_V1, false).apply()
        return true
    }

    @Synchronized
    fun consumeSkipTransportConsistencyCheckOnce(): Boolean {
        if (!skipTransportConsistencyCheckOnce) return false
        skipTransportConsistencyCheckOnce = false
        return true
    }

    @Synchronized
    fun consumeSkipUserConfigFetchOnce(): Boolean {
        if (!skipUserConfigFetchOnce) return false
        skipUserConfigFetchOnce = false
        return true
    }

    /**
     * The normalized hint saved from the API wins. The server parsed from the stored profile is
     * only the fallback, though it is computed either way.
     */
    fun effectiveOutboundHostHintForUserConfig(): String? {
        val fromStored = outboundHostHintFromStoredProfile()
        val fromServer = outboundIpv4HintForApiOrNull()
        return fromServer ?: fromStored
    }

    /** Синхронно перезаписывает транспорт, профиль и подсказки pay-api для процесса VPN. */
    fun flushVpnTransportAndConfigForVpnSubprocessCommit(): Boolean {
        val editor = getPrefs().edit()
        editor.putString(
            KEY_TRANSPORT_PREFERENCE,
            getPrefs().getString(KEY_TRANSPORT_PREFERENCE, "xhttp") ?: "xhttp",
        )
        getPrefs().getString(KEY_VPN_CONFIG, null)?.let { editor.putString(KEY_VPN_CONFIG, it) }
        editor.putInt(KEY_LAST_FULL_USER_CONFIG_BODY_BYTES_V1, lastFullUserConfigBodyBytes)
        copyPayApiStringPref(editor, KEY_PAY_API_CONFIG_EPOCH)
        copyPayApiStringPref(editor, KEY_LAST_USER_CONFIG_FETCHED_CONFIG_EPOCH_V1)
        copyPayApiStringPref(editor, KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_ROUTE_HINT)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_OUTBOUND)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_DC_OUTBOUND)
        copyPayApiStringPref(editor, KEY_USERCONFIG_VLESS_TCP_V1)
        copyPayApiStringPref(editor, KEY_USERCONFIG_VLESS_TCP_OUTBOUND_JSON_V1)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_XHTTP_INBOUND_POLICY)
        copyPayApiStringPref(editor, KEY_PAY_API_ROUTE_MEDIA_CIDR_JSON)
        copyPayApiStringPref(editor, KEY_PAY_API_TELEGRAM_ROUTE_DOMAINS_JSON)
        val rev = getPrefs().getInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, -1)
        if (rev >= 0) {
            editor.putInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, rev)
        }
        val parallel = getPrefs().getInt(KEY_PAY_API_TELEGRAM_UPLOAD_MAX_PARALLEL, -1)
        if (parallel in 1..8) {
            editor.putInt(KEY_PAY_API_TELEGRAM_UPLOAD_MAX_PARALLEL, parallel)
        }
        editor.putBoolean(KEY_PAY_API_NO_TELEGRAM_MEDIA_DIRECT, payApiNoTelegramMediaDirect)
        return editor.commit()
    }

    /**
     * Negative values are stored as 0. The inner apply { } is Kotlin's scope function on the
     * editor, and the outer .apply() is Editor.apply(), which schedules the write. Index 0 maps
     * the legacy endpoint to "primary", any other value to "secondary".
     */
    var apiActiveMirrorIndex: Int
        get() = getPrefs().getInt(KEY_API_ACTIVE_MIRROR_INDEX, 0)
        set(value) {
            getPrefs().edit()
                .putInt(KEY_API_ACTIVE_MIRROR_INDEX, value.coerceAtLeast(0))
                .apply {
                    // Legacy-флаг failover синхронизируется с индексом зеркала.
                    putString(KEY_FAILOVER_ACTIVE_ENDPOINT, if (value == 0) "primary" else "secondary")
                }
                .apply()
        }

    /**
     * Each read parses, normalizes and possibly migrates, so repeated reads repeat that work.
     */
    val apiMirrorList: List<String>
        get() = readOrMigrateApiMirrorList()

    /**
     * A missing or out-of-range value gives 0, which stands for no usable cached MTU.
     */
    fun getCachedTunMtu(networkKey: String): Int {
        val key = mtuCacheStorageKey(networkKey)
        val v = getPrefs().getInt(key, 0)
        return if (v in Constants.VPN_TUN_MTU_MIN..Constants.VPN_TUN_MTU_MAX) v else 0
    }

    var diagTcpOnlyArmed: Boolean
        get() = getPrefs().getBoolean(KEY_DIAG_TCP_ONLY_ARMED, false)
        set(value) = getPrefs().edit().putBoolean(KEY_DIAG_TCP_ONLY_ARMED, value).apply()

    var diagTcpOnlyUsed: Boolean
        get() = getPrefs().getBoolean(KEY_DIAG_TCP_ONLY_USED, false)
        set(value) = getPrefs().edit().putBoolean(KEY_DIAG_TCP_ONLY_USED, value).apply()

    /**
     * Negative values are stored as 0, and 0 is also the value when unset.
     */
    var dismissedAppUpdateServerCode: Int
        get() = getPrefs().getInt(KEY_DISMISSED_APP_UPDATE_SERVER_CODE, 0)
        set(value) = getPrefs().edit().putInt(KEY_DISMISSED_APP_UPDATE_SERVER_CODE, value.coerceAtLeast(0)).apply()

    /**
     * Writing here does not update apiActiveMirrorIndex; only the index setter keeps the two in
     * step.
     */
    var failoverActiveEndpoint: String
        get() = getPrefs().getString(KEY_FAILOVER_ACTIVE_ENDPOINT, "primary") ?: "primary"
        set(value) = getPrefs().edit().putString(KEY_FAILOVER_ACTIVE_ENDPOINT, value).apply()

    /**
     * This timestamp and the counters below are clamped at 0 on write.
     */
    var failoverLastPrimaryProbeAtMs: Long
        get() = getPrefs().getLong(KEY_FAILOVER_LAST_PRIMARY_PROBE_AT_MS, 0L)
        set(value) = getPrefs().edit().putLong(KEY_FAILOVER_LAST_PRIMARY_PROBE_AT_MS, value.coerceAtLeast(0L)).apply()

    var failoverPrimaryFailureCount: Int
        get() = getPrefs().getInt(KEY_FAILOVER_PRIMARY_FAILURE_COUNT, 0)
        set(value) = getPrefs().edit().putInt(KEY_FAILOVER_PRIMARY_FAILURE_COUNT, value.coerceAtLeast(0)).apply()

    var failoverPrimaryProbeSuccessCount: Int
        get() = getPrefs().getInt(KEY_FAILOVER_PRIMARY_PROBE_SUCCESS_COUNT, 0)
        set(value) = getPrefs().edit().putInt(KEY_FAILOVER_PRIMARY_PROBE_SUCCESS_COUNT, value.coerceAtLeast(0)).apply()

    var failoverSecondarySinceMs: Long
        get() = getPrefs().getLong(KEY_FAILOVER_SECONDARY_SINCE_MS, 0L)
        set(value) = getPrefs().edit().putLong(KEY_FAILOVER_SECONDARY_SINCE_MS, value.coerceAtLeast(0L)).apply()

    var lastActivationAt: Long
        get() = getPrefs().getLong(KEY_LAST_ACTIVATION_AT, 0L)
        set(value) = getPrefs().edit().putLong(KEY_LAST_ACTIVATION_AT, value).apply()

    var lastDismissedAnnouncementId: String?
        get() = getPrefs().getString(KEY_LAST_DISMISSED_ANNOUNCEMENT_ID, null)
        set(value) = getPrefs().edit().putString(KEY_LAST_DISMISSED_ANNOUNCEMENT_ID, value).apply()

    /**
     * Blank writes and a missing key both read back as "none".
     */
    var lastEgressDisclaimerCode: String
        get() = getPrefs().getString(KEY_LAST_EGRESS_DISCLAIMER_CODE_V1, "none") ?: "none"
        set(value) {
            getPrefs().edit().putString(KEY_LAST_EGRESS_DISCLAIMER_CODE_V1, value.trim().ifEmpty { "none" }).apply()
        }

    var lastFullUserConfigBodyBytes: Int
        get() = getPrefs().getInt(KEY_LAST_FULL_USER_CONFIG_BODY_BYTES_V1, 0)
        set(value) {
            getPrefs().edit().putInt(KEY_LAST_FULL_USER_CONFIG_BODY_BYTES_V1, value).apply()
        }

    /**
     * Written with commit(); passing null removes the key, as putString documents.
     */
    var lastOutboundHostHint: String?
        get() = getPrefs().getString(KEY_LAST_OUTBOUND_HOST_HINT_V1, null)
        set(value) {
            getPrefs().edit().putString(KEY_LAST_OUTBOUND_HOST_HINT_V1, value).commit()
        }

    /**
     * Trimmed on write, and a null or blank value removes the key.
     */
    var lastProfileAddressHost: String?
        get() = getPrefs().getString(KEY_LAST_PROFILE_ADDRESS_HOST_V1, null)
        set(value) {
            getPrefs().edit()
                .putString(KEY_LAST_PROFILE_ADDRESS_HOST_V1, value?.trim()?.takeIf { it.isNotEmpty() })
                .apply()
        }

    /**
     * Anything other than "tcp" is normalized to "xhttp" on both read and write, so "TCP " reads
     * back as "tcp" and "quic" as "xhttp".
     */
    var lastRequestedTransport: String
        get() {
            val t = getPrefs().getString(KEY_LAST_REQUESTED_TRANSPORT_V1, null)?.trim()?.lowercase()
            return if (t == "tcp") "tcp" else "xhttp"
        }
        set(value) {
            val norm = when (value.trim().lowercase()) {
                "tcp" -> "tcp"
                else -> "xhttp"
            }
            getPrefs().edit().putString(KEY_LAST_REQUESTED_TRANSPORT_V1, norm).apply()
        }

    fun getLastSelectedOutboundHostForTransportLog(): String? =
        getPrefs().getString(KEY_LAST_SELECTED_OUTBOUND_HOST_TRANSPORT_LOG_V1, null)

    /**
     * Null removes the key; applySuccessfulVpnConfigFields writes here on each successful fetch.
     */
    fun setLastSelectedOutboundHostForTransportLog(value: String?) {
        getPrefs().edit().putString(KEY_LAST_SELECTED_OUTBOUND_HOST_TRANSPORT_LOG_V1, value).apply()
    }

    var lastServerCountry: String
        get() = getPrefs().getString(KEY_LAST_SERVER_COUNTRY, "") ?: ""
        set(value) = getPrefs().edit().putString(KEY_LAST_SERVER_COUNTRY, value).apply()

    var lastServerIpForCountry: String
        get() = getPrefs().getString(KEY_LAST_SERVER_IP_FOR_COUNTRY, "") ?: ""
        set(value) = getPrefs().edit().putString(KEY_LAST_SERVER_IP_FOR_COUNTRY, value).apply()

    var lastSuccessfulUserConfigFetchWallMs: Long
        get() = getPrefs().getLong(KEY_LAST_SUCCESSFUL_USER_CONFIG_FETCH_WALL_MS_V1, 0L)
        set(value) {
            getPrefs().edit().putLong(KEY_LAST_SUCCESSFUL_USER_CONFIG_FETCH_WALL_MS_V1, value).apply()
        }

    /**
     * Trimmed on write and committed. Null or blank removes the key, so the getter gives null for
     * both.
     */
    var lastUserConfigFetchedConfigEpoch: String?
        get() =
            getPrefs().getString(KEY_LAST_USER_CONFIG_FETCHED_CONFIG_EPOCH_V1, null)
                ?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            getPrefs().edit()
                .apply {
                    if (value.isNullOrBlank()) {
                        remove(KEY_LAST_USER_CONFIG_FETCHED_CONFIG_EPOCH_V1)
                    } else {
                        putString(KEY_LAST_USER_CONFIG_FETCHED_CONFIG_EPOCH_V1, value.trim())
                    }
                }
                .commit()
        }

    var manualEndpointPinned: Boolean
        get() = getPrefs().getBoolean(KEY_MANUAL_ENDPOINT_PINNED, false)
        set(value) = getPrefs().edit().putBoolean(KEY_MANUAL_ENDPOINT_PINNED, value).apply()

    /** Id устройства для привязки в pay-api; создаётся один раз и хранится. */
    fun getOrCreatePayApiBindingDeviceId(): String =
        synchronized(payApiBindingDeviceIdLock) {
            // A stored id is returned unchanged. synchronized is inline, so this return leaves the
            // whole method, and the lock is released normally.
            val stored = getPrefs().getString(KEY_PAY_API_BINDING_DEVICE_ID, null)?.trim().orEmpty()
            if (stored.isNotEmpty()) return stored
            val uuid = getPrefs().getString(KEY_USER_UUID, null)?.trim().orEmpty()
            // With no stored id, an activated install with a UUID uses
            // activationDeviceNameForApi(). Otherwise the ANDROID_ID setting is used, trimmed, or
            // a random UUID when that is null or blank.
            val id = if (getPrefs().getBoolean(KEY_IS_ACTIVATED, false) && uuid.isNotEmpty()) {
                activationDeviceNameForApi()
            } else {
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
                    ?.trim().orEmpty()
                    .ifBlank { UUID.randomUUID().toString() }
            }
            // apply() updates the in-memory map at once, so the next caller inside the lock
            // already finds the stored id.
            getPrefs().edit().putString(KEY_PAY_API_BINDING_DEVICE_ID, id).apply()
            id
        }

    /**
     * Getters in this group trim stored strings and return null for missing or blank values.
     */
    val payApiClientXhttpExtraJson: String?
        get() = getPrefs().getString(KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiConfigEpoch: String?
        get() = getPrefs().getString(KEY_PAY_API_CONFIG_EPOCH, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiNoTelegramMediaDirect: Boolean
        get() = getPrefs().getBoolean(KEY_PAY_API_NO_TELEGRAM_MEDIA_DIRECT, false)

    val payApiRealityFallbackDial: String?
        get() = getPrefs().getString(KEY_PAY_API_REALITY_FALLBACK_DIAL, null)
            ?.trim()?.takeIf { it.isNotEmpty() }

    val payApiRealityNginxSniRoute: String?
        get() = getPrefs().getString(KEY_PAY_API_REALITY_NGINX_SNI_ROUTE, null)
            ?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The -1 default and any value outside 1..65535 both read as null.
     */
    val payApiRealityPrimaryPort: Int?
        get() = getPrefs().getInt(KEY_PAY_API_REALITY_PRIMARY_PORT, -1)
            .takeIf { it in 1..65535 }

    val payApiRealityPublicPort: Int?
        get() = getPrefs().getInt(KEY_PAY_API_REALITY_PUBLIC_PORT, -1)
            .takeIf { it in 1..65535 }

    val payApiRealityStreamDialHost: String?
        get() = getPrefs().getString(KEY_PAY_API_REALITY_STREAM_DIAL_HOST, null)
            ?.trim()?.takeIf { it.isNotEmpty() }

    val payApiRealityTlsSni: String?
        get() = getPrefs().getString(KEY_PAY_API_REALITY_TLS_SNI, null)
            ?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Parsed from the JSON array written by applyPayApiTelegramRoutingHints; empty when never set
     * or malformed.
     */
    val payApiRouteMediaCidr: List<String>
        get() = parsePayApiStringListJson(KEY_PAY_API_ROUTE_MEDIA_CIDR_JSON)

    val payApiTelegramDcOutbound: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_DC_OUTBOUND, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiTelegramMediaOutbound: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiTelegramOutbound: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_OUTBOUND, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiTelegramRouteDomains: List<String>
        get() = parsePayApiStringListJson(KEY_PAY_API_TELEGRAM_ROUTE_DOMAINS_JSON)

    val payApiTelegramRouteHint: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_ROUTE_HINT, null)?.trim()?.takeIf { it.isNotEmpty() }

    /** Параллель multipart-загрузки Telegram: 1..8. */
    val payApiTelegramUploadMaxParallel: Int?
        get() {
            val v = getPrefs().getInt(KEY_PAY_API_TELEGRAM_UPLOAD_MAX_PARALLEL, -1)
            return if (v in 1..8) v else null
        }

    val payApiTelegramUploadOutbound: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiTelegramXhttpInboundPolicy: String?
        get() = getPrefs().getString(KEY_PAY_API_TELEGRAM_XHTTP_INBOUND_POLICY, null)?.trim()?.takeIf { it.isNotEmpty() }

    val payApiVlessTcpDialHost: String?
        get() = getPrefs().getString(KEY_PAY_API_VLESS_TCP_DIAL_HOST, null)
            ?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * 0 is a valid revision; only the -1 default gives null.
     */
    val payApiXhttpWebTuningRev: Int?
        get() {
            val v = getPrefs().getInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, -1)
            return if (v < 0) null else v
        }

    /**
     * Trims and strips every trailing slash on write, so a value ending in "//" loses both. Null
     * removes the key, while a blank value is stored as "" and read back as null.
     */
    var paymentWebBaseUrl: String?
        get() = getPrefs().getString(KEY_PAYMENT_WEB_BASE_URL, null)?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            getPrefs().edit().putString(KEY_PAYMENT_WEB_BASE_URL, value?.trim()?.trimEnd('/')).apply()
        }

    /**
     * Stored as a JSON array through writeStringListJson; entries are trimmed and blanks dropped
     * in both directions.
     */
    var paymentWebBrowserFallbackUrls: List<String>
        get() = readStringListJson(KEY_PAYMENT_WEB_BROWSER_FALLBACK_JSON)
        set(value) {
            writeStringListJson(KEY_PAYMENT_WEB_BROWSER_FALLBACK_JSON, value)
        }

    /**
     * Defaults to true when unset.
     */
    var paymentWebRequiresDirect: Boolean
        get() = getPrefs().getBoolean(KEY_PAYMENT_WEB_REQUIRES_DIRECT, true)
        set(value) {
            getPrefs().edit().putBoolean(KEY_PAYMENT_WEB_REQUIRES_DIRECT, value).apply()
        }

    /**
     * Trimmed on write; unlike paymentWebBaseUrl, trailing slashes are kept.
     */
    var paymentWebTariffUrl: String?
        get() = getPrefs().getString(KEY_PAYMENT_WEB_TARIFF_URL, null)?.trim()?.takeIf { it.isNotEmpty() }
        set(value) {
            getPrefs().edit().putString(KEY_PAYMENT_WEB_TARIFF_URL, value?.trim()).apply()
        }

    var paymentWebVpnBypassDomains: List<String>
        get() = readStringListJson(KEY_PAYMENT_WEB_BYPASS_DOMAINS_JSON)
        set(value) {
            writeStringListJson(KEY_PAYMENT_WEB_BYPASS_DOMAINS_JSON, value)
        }

    var preferredProtocol: String
        get() = getPrefs().getString(KEY_PREFERRED_PROTOCOL, "xhttp") ?: "xhttp"
        set(value) = getPrefs().edit().putString(KEY_PREFERRED_PROTOCOL, value).apply()

    /**
     * A missing or unparsable cache reads as an empty list.
     */
    var pricingCache: List<PricingPlan>
        get() = getPrefs().getString(KEY_PRICING_CACHE, null)?.let { raw ->
            runCatching {
                val t = object : TypeToken<List<PricingPlan>>() {}.type
                gson.fromJson<List<PricingPlan>>(raw, t) ?: emptyList()
            }.getOrDefault(emptyList())
        } ?: emptyList()
        set(value) = getPrefs().edit().putString(KEY_PRICING_CACHE, gson.toJson(value)).apply()

    var pricingCacheAtMs: Long
        get() = getPrefs().getLong(KEY_PRICING_CACHE_AT, 0L)
        set(value) = getPrefs().edit().putLong(KEY_PRICING_CACHE_AT, value).apply()

    var pricingCacheStaleHint: Boolean
        get() = getPrefs().getBoolean(KEY_PRICING_CACHE_STALE_HINT, false)
        set(value) = getPrefs().edit().putBoolean(KEY_PRICING_CACHE_STALE_HINT, value).apply()

    var quickSettingsTileAddPrompted: Boolean
        get() = getPrefs().getBoolean(KEY_QUICK_SETTINGS_TILE_ADD_PROMPTED, false)
        set(value) = getPrefs().edit().putBoolean(KEY_QUICK_SETTINGS_TILE_ADD_PROMPTED, value).apply()

    /**
     * The setter also writes the backup with the current vpnMode. The set returned by the getter
     * must not be modified, per the SharedPreferences contract, so callers copy it before changing
     * it.
     */
    var selectedApps: Set<String>
        get() = getPrefs().getStringSet(KEY_SELECTED_APPS, emptySet()) ?: emptySet()
        set(value) {
            getPrefs().edit().putStringSet(KEY_SELECTED_APPS, value).apply()
            saveVpnSelectionBackup(mode = vpnMode, apps = value)
        }

    /**
     * Consumed through consumeSkipTransportConsistencyCheckOnce, which resets it after one true
     * read.
     */
    var skipTransportConsistencyCheckOnce: Boolean
        get() = getPrefs().getBoolean(KEY_SKIP_TRANSPORT_CONSISTENCY_CHECK_ONCE, false)
        set(value) = getPrefs().edit().putBoolean(KEY_SKIP_TRANSPORT_CONSISTENCY_CHECK_ONCE, value).apply()

    /**
     * Consumed by consumeSkipUserConfigFetchOnce; several methods here set it to false so that the
     * next fetch is not skipped.
     */
    var skipUserConfigFetchOnce: Boolean
        get() = getPrefs().getBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
        set(value) = getPrefs().edit().putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, value).apply()

    /**
     * Parse failures read as null, and setting null removes the key; ApiGson.gson is used in both
     * directions.
     */
    var subscription: Subscription?
        get() {
            val raw = getPrefs().getString(KEY_SUBSCRIPTION, null) ?: return null
            return runCatching {
                ApiGson.gson.fromJson(raw, Subscription::class.java)
            }.getOrNull()
        }
        set(value) {
            getPrefs().edit().putString(KEY_SUBSCRIPTION, value?.let { ApiGson.gson.toJson(it) }).apply()
        }

    var transportPreference: String
        get() = getPrefs().getString(KEY_TRANSPORT_PREFERENCE, "xhttp") ?: "xhttp"
        set(value) = getPrefs().edit().putString(KEY_TRANSPORT_PREFERENCE, value).apply()

    /**
     * Default true matches the one-shot enable run in init.
     */
    var useEmbeddedDomainRoutePolicy: Boolean
        get() = getPrefs().getBoolean(KEY_USE_EMBEDDED_DOMAIN_ROUTE_POLICY_V1, true)
        set(value) = getPrefs().edit().putBoolean(KEY_USE_EMBEDDED_DOMAIN_ROUTE_POLICY_V1, value).apply()

    var userUuid: String?
        get() = getPrefs().getString(KEY_USER_UUID, null)
        set(value) = getPrefs().edit().putString(KEY_USER_UUID, value).apply()

    var vlessAutoRotateLastAtMs: Long
        get() = getPrefs().getLong(KEY_VLESS_AUTO_ROTATE_LAST_AT_MS, 0L)
        set(value) = getPrefs().edit().putLong(KEY_VLESS_AUTO_ROTATE_LAST_AT_MS, value.coerceAtLeast(0L)).apply()

    var vlessRotationAvailable: Boolean
        get() = getPrefs().getBoolean(KEY_VLESS_ROTATION_AVAILABLE, false)
        set(value) = getPrefs().edit().putBoolean(KEY_VLESS_ROTATION_AVAILABLE, value).apply()

    /**
     * Uses apply(); setVpnActiveFlagSync is the committing variant.
     */
    var vpnActiveFlag: Boolean
        get() = getPrefs().getBoolean(KEY_VPN_ACTIVE_FLAG, false)
        set(value) = getPrefs().edit().putBoolean(KEY_VPN_ACTIVE_FLAG, value).apply()

    /**
     * Uses apply(); setVpnConfigSync commits instead, and hydrate and flush also write this key.
     */
    var vpnConfig: String?
        get() = getPrefs().getString(KEY_VPN_CONFIG, null)
        set(value) = getPrefs().edit().putString(KEY_VPN_CONFIG, value).apply()

    /**
     * Also rewrites the backup with the current selectedApps, keeping mode and apps paired there.
     */
    var vpnMode: String
        get() = getPrefs().getString(KEY_VPN_MODE, "all") ?: "all"
        set(value) {
            getPrefs().edit().putString(KEY_VPN_MODE, value).apply()
            saveVpnSelectionBackup(mode = value, apps = selectedApps)
        }

    /**
     * True only when every listed signal is absent: no effective full-xhttp state, no explicit
     * ve811 hint, no upload-ready VLESS-TCP cache, no REALITY upload profile and no complete
     * user-config body. scrubStaleVlessTcpHintsForVe811XhttpOnly acts only when this is true.
     */
    fun hasStaleVlessTcpUploadHintsForVe811Xhttp(): Boolean =
        !isPayApiTelegramFullXhttpVe811Effective() &&
            !isExplicitPayApiTelegramVe811RouteHint(payApiTelegramRouteHint) &&
            !isVlessTcpRealityCacheReadyForUpload() &&
            !isPayApiTelegramRealityUploadProfileVe881() &&
            !isUserConfigEmittedBodyCompleteVe940()

    /**
     * True when a REALITY alternative is stored, whichever lane is active.
     */
    fun hasStoredUsableXhttpRealityAlternative(): Boolean =
        !getPrefs().getString(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2, null)?.trim().isNullOrEmpty()

    /** Переносит транспорт и профиль из снимка запуска в prefs процесса VPN. */
    fun hydrateVpnSubprocessPrefsFromStartSnapshot(transportSnapshot: String?, rawProfileFromDisk: String?): Boolean {
        val editor = getPrefs().edit()
        val transport = transportSnapshot?.trim()?.lowercase()
        var changed = false
        // Only "tcp" or "xhttp" are accepted, after trim and lowercase; anything else leaves the
        // stored transport as it was.
        if (transport == "tcp" || transport == "xhttp") {
            editor.putString(KEY_TRANSPORT_PREFERENCE, transport)
            changed = true
        }
        val profile = rawProfileFromDisk?.takeIf { it.isNotBlank() }
        if (profile != null) {
            editor.putString(KEY_VPN_CONFIG, profile)
            changed = true
        }
        // Nothing to write counts as success without a commit; otherwise the commit result is
        // returned.
        if (!changed) return true
        return editor.commit()
    }

    /**
     * Same ingest as ingestUserConfigFromApiSuccess, but the REALITY alternative is left alone. A
     * primary that is empty after trimming and the dl=h2 adjustment returns "" and stores nothing.
     * The body is read back through tlsOffloadPrimaryOrLegacy, so the active lane decides between
     * it and a stored alternative.
     */
    fun ingestTlsPrimaryAfterRotateCommit(primaryFromRotate: String): String {
        val primary = ensureVlessXhttpTlsProfileHasDlH2(primaryFromRotate.trim())
        if (primary.isEmpty()) return ""
        getPrefs().edit().putString(KEY_USERCONFIG_TLS_OFFLOAD_PRIMARY_V2, primary).commit()
        logPlainTlsXhttpDlParamAfterIngest(primary)
        clearXhttpRolloutCachesIfFeatureOff()
        return computeEffectiveVpnBodyForLanes(tlsOffloadPrimaryOrLegacy() ?: primary)
    }

    /** Сохраняет основной TLS-профиль и, если он валиден, REALITY-альтернативу. */
    fun ingestUserConfigFromApiSuccess(tlsOffloadPrimary: String, vlessAltFromApi: String?): String {
        val primary = ensureVlessXhttpTlsProfileHasDlH2(tlsOffloadPrimary.trim())
        // check() throws IllegalStateException when the primary is empty after trimming and the
        // dl=h2 adjustment, before anything is stored.
        check(primary.isNotEmpty())
        getPrefs().edit().putString(KEY_USERCONFIG_TLS_OFFLOAD_PRIMARY_V2, primary).commit()
        logPlainTlsXhttpDlParamAfterIngest(primary)
        clearXhttpRolloutCachesIfFeatureOff()
        val alt = vlessAltFromApi?.trim().orEmpty()
        if (!alt.startsWith("vless://", ignoreCase = true)) {
            getPrefs().edit().remove(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2).apply()
            if (userConfigActiveProfileLane() == USERCONFIG_PROFILE_LANE_REALITY) {
                forceUserConfigLaneMainTlsCommit()
            }
            val body = computeEffectiveVpnBodyForLanes(primary)
            logXhttpRealityIngestObservability("alt_missing_or_non_vless", primary.length, alt.length)
            return body
        }
        // A non-null result from validateConfigBody takes the rejection path, with the same
        // outcome as a missing alternative.
        if (VpnConfigValidator.validateConfigBody(alt, false, true) != null) {
            getPrefs().edit().remove(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2).apply()
            if (userConfigActiveProfileLane() == USERCONFIG_PROFILE_LANE_REALITY) {
                forceUserConfigLaneMainTlsCommit()
            }
            val body = computeEffectiveVpnBodyForLanes(primary)
            logXhttpRealityIngestObservability("alt_validation_rejected", primary.length, alt.length)
            return body
        }
        // The accepted alternative is stored with apply(), while the primary above was committed.
        // Whether it becomes the returned body depends on the lane chosen through
        // setUserPreferXhttpRealityProfile.
        getPrefs().edit().putString(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2, alt).apply()
        val body = computeEffectiveVpnBodyForLanes(primary)
        logXhttpRealityIngestObservability("alt_stored", primary.length, alt.length)
        return body
    }

    /**
     * Also set by saveActivationSync and by the repair in init.
     */
    var isActivated: Boolean
        get() = getPrefs().getBoolean(KEY_IS_ACTIVATED, false)
        set(value) = getPrefs().edit().putBoolean(KEY_IS_ACTIVATED, value).apply()

    /**
     * Checked in order. "xhttp_hybrid_telegram" or "ve811_xhttp_chat_and_upload" give true, as
     * does any hint with both ve811 and chat_and_upload. A hint with ve811_xhttp but no
     * chat_and_upload gives false, and any other hint containing ve811 gives true. So
     * "ve811_xhttp_only" is false and "ve811_plain" is true.
     */
    fun isExplicitPayApiTelegramVe811RouteHint(hintRaw: String?): Boolean {
        val hint = hintRaw?.lowercase().orEmpty().trim()
        if (hint.isEmpty()) return false
        if (hint.contains("xhttp_hybrid_telegram")) return true
        if (hint.contains("ve811_xhttp_chat_and_upload")) return true
        if (hint.contains("ve811") && hint.contains("chat_and_upload")) return true
        if (hint.contains("ve811_xhttp") && !hint.contains("chat_and_upload")) return false
        return hint.contains("ve811")
    }

    /**
     * Reads the stored extra JSON, and either spelling set to true counts. org.json's optBoolean
     * accepts a JSON boolean or the strings "true" and "false"; other values and unparsable JSON
     * read as false.
     */
    fun isPayApiClientXhttpDisableRealitySidecarStored(): Boolean {
        val raw = payApiClientXhttpExtraJson ?: return false
        return runCatching {
            val obj = JSONObject(raw)
            obj.optBoolean("disableRealitySidecar", false) ||
                obj.optBoolean("disable_reality_sidecar", false)
        }.getOrDefault(false)
    }

    /**
     * True when the general outbound is a VLESS-TCP tag or the stored hint contains all_vless_tcp.
     */
    fun isPayApiTelegramAllViaVlessTcpReality(): Boolean {
        if (isPayApiVlessTcpOutboundTag(payApiTelegramOutbound)) return true
        val hint = payApiTelegramRouteHint?.lowercase().orEmpty()
        return hint.contains("all_vless_tcp") || hint.contains("telegram_all_vless_tcp")
    }

    /**
     * DC traffic also counts as VLESS-TCP when all Telegram traffic is routed that way.
     */
    fun isPayApiTelegramDcViaVlessTcp(): Boolean =
        isPayApiVlessTcpOutboundTag(payApiTelegramDcOutbound) ||
            isPayApiTelegramAllViaVlessTcpReality()

    /**
     * Stricter than the response check. The stored upload tag must be exactly "proxy" or "xhttp",
     * and the DC and general outbounds may be empty or one of those. A hint with ve835 or
     * reality_upload vetoes, and the hint must pass isExplicitPayApiTelegramVe811RouteHint. Upload
     * "xhttp", empty DC, outbound "proxy" and hint "ve811" give true; the same with hint
     * "ve811_xhttp" gives false.
     */
    fun isPayApiTelegramFullXhttpVe811Effective(): Boolean {
        fun isXhttpProxyTag(tag: String?): Boolean {
            val t = tag?.trim()?.lowercase().orEmpty()
            return t.isEmpty() || t == "proxy" || t == "xhttp"
        }
        val uploadLane = payApiTelegramUploadOutbound?.trim()?.lowercase().orEmpty()
        if (uploadLane != "proxy" && uploadLane != "xhttp") return false
        val dc = payApiTelegramDcOutbound?.trim()?.lowercase().orEmpty()
        val outbound = payApiTelegramOutbound?.trim()?.lowercase().orEmpty()
        if (dc.isNotEmpty() && !isXhttpProxyTag(dc)) return false
        if (outbound.isNotEmpty() && !isXhttpProxyTag(outbound)) return false
        val hint = payApiTelegramRouteHint?.lowercase().orEmpty()
        if (hint.contains("ve835") || hint.contains("reality_upload")) return false
        return isExplicitPayApiTelegramVe811RouteHint(hint)
    }

    /**
     * Full xhttp wins. Otherwise this is true when the upload, media or general outbound tag is a
     * VLESS-TCP tag, or when the hint has ve835, reality_upload, or ve810 together with reality.
     * Unlike the response check, a stored sidecar-disable flag is not consulted.
     */
    fun isPayApiTelegramRealityUploadProfileVe881(): Boolean {
        if (isPayApiTelegramFullXhttpVe811Effective()) return false
        if (isPayApiTelegramUploadOrMediaViaVlessTcp()) return true
        val hint = payApiTelegramRouteHint?.lowercase().orEmpty()
        if (hint.contains("ve835")) return true
        if (hint.contains("ve810") && hint.contains("reality")) return true
        if (hint.contains("reality_upload")) return true
        return false
    }

    fun isPayApiTelegramUploadOrMediaViaVlessTcp(): Boolean =
        isPayApiVlessTcpOutboundTag(payApiTelegramUploadOutbound) ||
            isPayApiVlessTcpOutboundTag(payApiTelegramMediaOutbound) ||
            isPayApiVlessTcpOutboundTag(payApiTelegramOutbound)

    /**
     * Routing all Telegram traffic over VLESS-TCP implies blackhole. Otherwise the stored inbound
     * policy must equal "blackhole", ignoring case.
     */
    fun isPayApiTelegramXhttpBlackholeEnforced(): Boolean {
        if (isPayApiTelegramAllViaVlessTcpReality()) return true
        return payApiTelegramXhttpInboundPolicy?.trim()?.equals("blackhole", ignoreCase = true) == true
    }

    /**
     * Trimmed and lowercased, so " VLESS_TCP" matches, and null matches nothing.
     */
    fun isPayApiVlessTcpOutboundTag(tag: String?): Boolean {
        val t = tag?.trim()?.lowercase().orEmpty()
        return t == "vless_tcp" || t == "proxy-mtproto" || t == "proxy_mtproto"
    }

    /** Порог полноты тела user-config: короче для VLESS-URI, длиннее для legacy sing-box JSON. */
    fun isUserConfigEmittedBodyCompleteVe940(bodyBytes: Int = lastFullUserConfigBodyBytes): Boolean {
        // Zero or negative sizes mean no body has been recorded. A 2400-byte body passes with a
        // ve811 route, since it is at least 2000, but fails without one, since it is under 2800.
        if (bodyBytes <= 0) return false
        val ve811Route = isPayApiTelegramFullXhttpVe811Effective() ||
            isExplicitPayApiTelegramVe811RouteHint(payApiTelegramRouteHint)
        return if (ve811Route) {
            bodyBytes >= MIN_VLESS_URI_USER_CONFIG_BYTES_VE940
        } else {
            bodyBytes >= MIN_LEGACY_SINGBOX_USER_CONFIG_BYTES_VE940
        }
    }

    /**
     * An absent or malformed JSON cache makes JSONObject throw, so null is passed to the
     * validator.
     */
    fun isVlessTcpRealityCacheReadyForUpload(): Boolean =
        isVlessTcpShareValidForRealityUpload() || VlessTcpRealityCache.isValidRealityOutboundJson(
            runCatching { JSONObject(vlessTcpOutboundJsonCached() ?: "") }.getOrNull(),
        )

    /**
     * Defaults to the cached share; callers can test another share.
     */
    fun isVlessTcpShareValidForRealityUpload(share: String? = vlessTcpShareCached()): Boolean =
        VlessTcpRealityCache.isValidRealityUploadShare(share)

    /**
     * Null when neither a TLS primary nor a legacy vpnConfig exists. Computing the body can reset
     * the lane to main TLS as a side effect.
     */
    fun materializeActiveVpnConfigBodyForCurrentLane(): String? {
        val primary = tlsOffloadPrimaryOrLegacy() ?: return null
        return computeEffectiveVpnBodyForLanes(primary)
    }

    /** Зеркала API с сервера: нормализованы, без повторов, не больше [MAX_API_MIRRORS]. */
    fun mergeApiMirrorsFromServer(hosts: List<String>?) {
        if (hosts.isNullOrEmpty()) return
        val merged = ArrayList<String>(hosts.size)
        val seen = HashSet<String>()
        for (host in hosts) {
            // Entries that fail normalization are skipped, and duplicates after normalization keep
            // their first position.
            val normalized = normalizeApiBaseForMirror(host) ?: continue
            if (seen.add(normalized)) {
                merged.add(normalized)
            }
            // The cap is checked after each addition, so at most MAX_API_MIRRORS entries are kept
            // and the rest of the input is not read.
            if (merged.size >= MAX_API_MIRRORS) break
        }
        if (merged.isEmpty()) return
        // An identical list leaves prefs, the active index and the base URL untouched. Reading
        // apiMirrorList here may itself run the migration.
        if (apiMirrorList == merged) return
        saveApiMirrorList(merged)
        // A changed list resets the index through the setter, which also sets the legacy failover
        // key to "primary", and ApiUrlState switches to the first mirror.
        apiActiveMirrorIndex = 0
        ApiUrlState.setBase(merged[0])
    }

    /**
     * A null status or an empty endpoint list leaves the cache as it is.
     */
    fun mergeVpnEndpointsFromVpnStatus(vpnStatus: VpnStatusResponse?) {
        vpnStatus ?: return
        vpnStatus.vpnEndpoints?.takeIf { it.isNotEmpty() }?.let { setVpnEndpointsCache(it) }
    }

    /**
     * Each field is written only when present, so a null subscription or null fields keep earlier
     * values.
     */
    fun mergeVpnMetadataFromSubscription(subscription: Subscription?) {
        subscription?.vpnEndpoints?.takeIf { it.isNotEmpty() }?.let { setVpnEndpointsCache(it) }
        subscription?.hasVlessXhttpReality?.let {
            getPrefs().edit().putBoolean(KEY_SUBSCRIPTION_HINT_HAS_XHTTP_REALITY_V1, it).apply()
        }
        subscription?.omitPacketEncodingForTlsXhttp?.let {
            getPrefs().edit().putBoolean(KEY_SUBSCRIPTION_OMIT_PACKET_ENCODING_TLS_XHTTP_V1, it).apply()
        }
    }

    /**
     * The host parsed from the stored profile body, passed through the same IPv4 normalizer as the
     * API hint; a blank profile gives null.
     */
    fun outboundHostHintFromStoredProfile(): String? {
        val config = vpnConfig?.trim().orEmpty()
        if (config.isBlank()) return null
        val host = VlessEndpointRotation.extractOutboundServerFromProfileRaw(config).orEmpty().trim()
        return VpnApiMetadataMerge.normalizeOutboundHintIpv4(host)
    }

    /**
     * The normalizer is applied again on read to the stored hint.
     */
    fun outboundIpv4HintForApiOrNull(): String? {
        return VpnApiMetadataMerge.normalizeOutboundHintIpv4(lastOutboundHostHint)
    }

    /** Хост VLESS TCP/REALITY: stream dial, затем vless_tcp dial, затем fallback dial. */
    fun payApiRealityTcpHostOrNull(): String? {
        // substringBefore(':') drops a port, so "host:443" gives "host"; a value without ':' is
        // used whole.
        val dial = payApiRealityStreamDialHost?.trim()?.substringBefore(':')?.trim()?.takeIf { it.isNotEmpty() }
        if (dial != null) {
            return dial
        }
        val vless = payApiVlessTcpDialHost?.trim()?.substringBefore(':')?.trim()?.takeIf { it.isNotEmpty() }
        if (vless != null) {
            return vless
        }
        return payApiRealityFallbackDial?.substringBefore(':')?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * The port order differs from the host order: the primary port, then the part after the last
     * ':' of the fallback dial, then that of the VLESS-TCP dial host, then the public port. A
     * fallback "h:8443" gives 8443. A dial without ':' is parsed whole, so only a bare number
     * yields a port.
     */
    fun payApiRealityTcpPortOrNull(): Int? {
        payApiRealityPrimaryPort?.let { return it }
        payApiRealityFallbackDial?.substringAfterLast(':')?.trim()?.toIntOrNull()
            ?.takeIf { it in 1..65535 }
            ?.let { return it }
        payApiVlessTcpDialHost?.substringAfterLast(':')?.trim()?.toIntOrNull()
            ?.takeIf { it in 1..65535 }
            ?.let { return it }
        return payApiRealityPublicPort
    }

    /**
     * Does nothing while the stored state is full xhttp. Otherwise upload and media become
     * vless_tcp, and a ve811 hint without ve835 is replaced by ve835_reality_upload. The fetch
     * skip is also cleared, and the commit happens before the diagnostic log.
     */
    fun promotePayApiTelegramRealityUploadHintsVe881(source: String) {
        if (!shouldPromotePayApiTelegramRealityUploadHintsVe881()) return
        val e = getPrefs().edit()
        e.putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, "vless_tcp")
        e.putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, "vless_tcp")
        val lowerHint = payApiTelegramRouteHint?.lowercase().orEmpty()
        if (lowerHint.contains("ve811") && !lowerHint.contains("ve835")) {
            e.putString(KEY_PAY_API_TELEGRAM_ROUTE_HINT, "ve835_reality_upload")
        }
        e.putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
        e.commit()
        Ve892DiagLog.log(
            appContext,
            "vpn_connect",
            "ve929_promote_ve835_upload",
            mapOf(
                "source" to source,
                "upload" to "vless_tcp",
            ),
        )
    }

    /**
     * Out-of-range values are not stored and leave any earlier cached value in place.
     */
    fun putCachedTunMtu(networkKey: String, mtu: Int) {
        if (mtu in Constants.VPN_TUN_MTU_MIN..Constants.VPN_TUN_MTU_MAX) {
            getPrefs().edit().putInt(mtuCacheStorageKey(networkKey), mtu).apply()
        }
    }

    /** Снимает отравленный hint/disableRealitySidecar и возвращает upload на `vless_tcp`, если кэш готов. */
    fun repairVe930ScrubPoisonHintForHybridUpload(source: String): Boolean {
        // Each guard returns false without writing: full xhttp, an explicit ve811 hint, or a
        // VLESS-TCP cache not ready for upload.
        if (isPayApiTelegramFullXhttpVe811Effective()) return false
        if (isExplicitPayApiTelegramVe811RouteHint(payApiTelegramRouteHint)) return false
        if (!isVlessTcpRealityCacheReadyForUpload()) return false

        val lowerHint = payApiTelegramRouteHint?.lowercase().orEmpty()
        val upload = payApiTelegramUploadOutbound?.lowercase().orEmpty()
        val disableSidecar = isPayApiClientXhttpDisableRealitySidecarStored()
        // A hint such as "ve811_xhttp" is not an explicit ve811 hint, so it passes the guard above
        // and counts here, while "ve811_xhttp_chat_and_upload" does not.
        val ve811Leak =
            lowerHint.contains("ve811_xhttp") && !lowerHint.contains("chat_and_upload")
        // The other case repaired: a stored sidecar-disable flag with upload "proxy" and no
        // explicit ve811 hint.
        val brokenSidecarPoison = disableSidecar &&
            !isExplicitPayApiTelegramVe811RouteHint(lowerHint) &&
            upload == "proxy"
        if (!ve811Leak && !brokenSidecarPoison) return false

        // Both spellings of the flag are removed from the extra; malformed JSON is replaced by an
        // empty object.
        val nextXhttpExtra = runCatching {
            JSONObject(payApiClientXhttpExtraJson?.takeIf { it.isNotBlank() } ?: "{}")
        }.getOrElse { JSONObject() }
        nextXhttpExtra.remove("disableRealitySidecar")
        nextXhttpExtra.remove("disable_reality_sidecar")

        // Within one editor the later putString for the route hint replaces the earlier remove, so
        // the hint ends as ve835_reality_upload.
        getPrefs().edit()
            .remove(KEY_PAY_API_TELEGRAM_ROUTE_HINT)
            .putString(KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON, nextXhttpExtra.toString())
            .putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, "vless_tcp")
            .putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, "vless_tcp")
            .putString(KEY_PAY_API_TELEGRAM_ROUTE_HINT, "ve835_reality_upload")
            .putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
            .commit()
        Ve892DiagLog.log(
            appContext,
            "vpn_connect",
            "ve930_repair_poison_hint",
            mapOf(
                "source" to source,
                "prev_hint" to lowerHint.take(48),
                "upload" to "vless_tcp",
            ),
        )
        logDebugSession3f7df5Prefs(
            "H-VE930-REPAIR",
            "PreferencesManager.repairVe930ScrubPoisonHintForHybridUpload",
            "ve930_repair_poison_hint",
            mapOf(
                "source" to source,
                "prev_hint" to lowerHint.take(48),
            ),
            "post-fix",
        )
        return true
    }

    /**
     * Returns the stored mode unchanged.
     */
    fun resolveAndroidTunnelVpnModeVe889(): String = vpnMode

    /**
     * User UUID, activation flag and time are committed together in one synchronous write.
     */
    fun saveActivationSync(userUuid: String, atMillis: Long): Boolean =
        getPrefs().edit()
            .putString(KEY_USER_UUID, userUuid)
            .putBoolean(KEY_IS_ACTIVATED, true)
            .putLong(KEY_LAST_ACTIVATION_AT, atMillis)
            .commit()

    /**
     * The backup is written only when the encrypted commit reports success, so a failed commit
     * leaves the backup untouched.
     */
    fun saveVpnSelectionSync(mode: String, apps: Set<String>): Boolean {
        val committed = getPrefs().edit()
            .putString(KEY_VPN_MODE, mode)
            .putStringSet(KEY_SELECTED_APPS, apps)
            .commit()
        if (committed) {
            saveVpnSelectionBackup(mode, apps)
        }
        return committed
    }

    /** Переводит устаревшие vless_tcp-подсказки Telegram на `proxy` и помечает отключение REALITY sidecar. */
    fun scrubStaleVlessTcpHintsForVe811XhttpOnly(source: String): Boolean {
        // Acts only when hasStaleVlessTcpUploadHintsForVe811Xhttp() is true.
        if (!hasStaleVlessTcpUploadHintsForVe811Xhttp()) return false
        val prevHint = payApiTelegramRouteHint?.lowercase().orEmpty()
        val prevUpload = payApiTelegramUploadOutbound?.lowercase().orEmpty()
        getPrefs().edit()
            .putString(KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND, "proxy")
            .putString(KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND, "proxy")
            .putString(KEY_PAY_API_TELEGRAM_DC_OUTBOUND, "proxy")
            .putString(KEY_PAY_API_TELEGRAM_OUTBOUND, "proxy")
            .apply {
                // Any stored hint containing ve811 is removed.
                if (prevHint.contains("ve811_xhttp") || prevHint.contains("ve811")) {
                    remove(KEY_PAY_API_TELEGRAM_ROUTE_HINT)
                }
                // Reads the stored value, not the editor's pending one. Revisions 0..7 are raised
                // to 8, while an absent (-1) or higher revision is left alone: 5 becomes 8 and 9
                // stays 9.
                val curRev = getPrefs().getInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, -1)
                if (curRev in 0 until 8) {
                    putInt(KEY_PAY_API_XHTTP_WEB_TUNING_REV, 8)
                }
                putString(
                    KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON,
                    patchPayApiClientXhttpExtraDisableRealitySidecarVe926(payApiClientXhttpExtraJson),
                )
                // Clears the fetch skip and the manual pin, and zeroes the last successful fetch
                // time.
                putBoolean(KEY_SKIP_USER_CONFIG_FETCH_ONCE, false)
                putBoolean(KEY_MANUAL_ENDPOINT_PINNED, false)
                putLong(KEY_LAST_SUCCESSFUL_USER_CONFIG_FETCH_WALL_MS_V1, 0L)
            }
            .commit()
        // The log runs after the commit, so its "after" values read the state just written.
        Ve892DiagLog.log(
            appContext,
            "vpn_connect",
            "ve926_scrub_stale_vless_tcp",
            mapOf(
                "source" to source,
                "prev_hint" to prevHint.take(48),
                "prev_upload" to prevUpload.take(16),
                "hint_after" to (payApiTelegramRouteHint ?: ""),
                "upload_after" to (payApiTelegramUploadOutbound ?: ""),
                "xhttp_rev" to (payApiXhttpWebTuningRev?.toString() ?: ""),
            ),
        )
        return true
    }

    /**
     * Choosing REALITY without a stored alternative returns false and writes nothing. Otherwise
     * the lane is committed and the commit result returned.
     */
    fun setUserPreferXhttpRealityProfile(useReality: Boolean): Boolean {
        if (useReality &&
            getPrefs().getString(KEY_USERCONFIG_XHTTP_REALITY_ALT_V2, null)?.trim().orEmpty().isEmpty()
        ) {
            return false
        }
        val lane = if (useReality) USERCONFIG_PROFILE_LANE_REALITY else USERCONFIG_PROFILE_LANE_MAIN_TLS
        return getPrefs().edit().putString(KEY_USERCONFIG_ACTIVE_PROFILE_LANE_V2, lane).commit()
    }

    /**
     * Trimmed, and an empty value removes the key; both branches commit.
     */
    fun setVlessTcpOutboundJsonCached(json: String) {
        val v = json.trim()
        if (v.isEmpty()) {
            getPrefs().edit().remove(KEY_USERCONFIG_VLESS_TCP_OUTBOUND_JSON_V1).commit()
        } else {
            getPrefs().edit().putString(KEY_USERCONFIG_VLESS_TCP_OUTBOUND_JSON_V1, v).commit()
        }
    }

    /**
     * Same rule as the JSON cache: trimmed, empty removes, synchronous commit.
     */
    fun setVlessTcpShareCached(share: String) {
        val v = share.trim()
        if (v.isEmpty()) {
            getPrefs().edit().remove(KEY_USERCONFIG_VLESS_TCP_V1).commit()
        } else {
            getPrefs().edit().putString(KEY_USERCONFIG_VLESS_TCP_V1, v).commit()
        }
    }

    /**
     * Committing variant of vpnActiveFlag.
     */
    fun setVpnActiveFlagSync(value: Boolean): Boolean =
        getPrefs().edit().putBoolean(KEY_VPN_ACTIVE_FLAG, value).commit()

    /**
     * Committing variant of vpnConfig; null removes the key.
     */
    fun setVpnConfigSync(value: String?): Boolean {
        return getPrefs().edit().putString(KEY_VPN_CONFIG, value).commit()
    }

    /**
     * A null or empty list leaves the previous cache, so an empty server list does not wipe known
     * endpoints.
     */
    fun setVpnEndpointsCache(endpoints: List<VpnEndpointDto>?) {
        if (endpoints.isNullOrEmpty()) return
        getPrefs().edit().putString(KEY_VPN_ENDPOINTS_CACHE_JSON_V1, gson.toJson(endpoints)).apply()
    }

    /**
     * Both full xhttp and a REALITY upload profile count.
     */
    fun shouldExpandPerAppForVe811TelegramUploadVe890(): Boolean =
        isPayApiTelegramFullXhttpVe811Effective() || isPayApiTelegramRealityUploadProfileVe881()

    /**
     * Always false in the shown code.
     */
    fun shouldForceAndroidFullTunnelOverPerAppVe889(): Boolean = false

    /**
     * Promotion is allowed whenever the stored state is not full xhttp.
     */
    fun shouldPromotePayApiTelegramRealityUploadHintsVe881(): Boolean =
        !isPayApiTelegramFullXhttpVe811Effective()

    fun subscriptionIndicatesXhttpRealityAvailable(): Boolean =
        getPrefs().getBoolean(KEY_SUBSCRIPTION_HINT_HAS_XHTTP_REALITY_V1, false)

    fun subscriptionOmitPacketEncodingForTlsXhttp(): Boolean =
        getPrefs().getBoolean(KEY_SUBSCRIPTION_OMIT_PACKET_ENCODING_TLS_XHTTP_V1, false)

    fun suggestUserConfigRefreshFromProbe() {
        getPrefs().edit().putBoolean(KEY_PROBE_SUGGEST_USER_CONFIG_REFRESH_V1, true).apply()
    }

    /**
     * A missing key and any value other than the exact REALITY constant (after trim) both give
     * main TLS.
     */
    fun userConfigActiveProfileLane(): String {
        if (!getPrefs().contains(KEY_USERCONFIG_ACTIVE_PROFILE_LANE_V2)) return USERCONFIG_PROFILE_LANE_MAIN_TLS
        val raw = getPrefs().getString(KEY_USERCONFIG_ACTIVE_PROFILE_LANE_V2, USERCONFIG_PROFILE_LANE_MAIN_TLS)
        return if (raw?.trim() == USERCONFIG_PROFILE_LANE_REALITY) {
            USERCONFIG_PROFILE_LANE_REALITY
        } else {
            USERCONFIG_PROFILE_LANE_MAIN_TLS
        }
    }

    /** Пакеты Telegram и вспомогательных системных приложений для per-app списка. */
    fun ve811TelegramUploadHelperPackages(): List<String> =
        listOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "com.google.android.gms",
            "com.google.android.webview",
            "com.android.webview",
            "com.google.android.providers.media.module",
            "com.android.providers.media",
            "com.android.providers.downloads",
            "com.android.documentsui",
            "com.heytap.browser",
            "com.coloros.browser",
            "com.oplus.browser",
        ).distinct()

    /**
     * Trimmed; a blank value reads as null.
     */
    fun vlessTcpOutboundJsonCached(): String? =
        getPrefs().getString(KEY_USERCONFIG_VLESS_TCP_OUTBOUND_JSON_V1, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Trimmed; a blank value reads as null.
     */
    fun vlessTcpShareCached(): String? =
        getPrefs().getString(KEY_USERCONFIG_VLESS_TCP_V1, null)?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * A missing or unparsable cache gives an empty list.
     */
    fun vpnEndpointsCached(): List<VpnEndpointDto> {
        val raw = getPrefs().getString(KEY_VPN_ENDPOINTS_CACHE_JSON_V1, null) ?: return emptyList()
        return runCatching {
            val t = object : TypeToken<List<VpnEndpointDto>>() {}.type
            gson.fromJson<List<VpnEndpointDto>>(raw, t) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * The string values are the names stored on disk. Changing a value leaves existing data under
     * the old name unread, while renaming a constant has no such effect.
     */
    companion object {
        private const val KEY_API_ACTIVE_MIRROR_INDEX = "api_active_mirror_index_v1"
        private const val KEY_API_MIRROR_LIST = "api_mirror_list_json_v1"
        private const val KEY_DIAG_TCP_ONLY_ARMED = "diag_tcp_only_armed"
        private const val KEY_DIAG_TCP_ONLY_USED = "diag_tcp_only_used"
        private const val KEY_DISMISSED_APP_UPDATE_SERVER_CODE = "dismissed_app_update_server_code_v1"
        private const val KEY_EMBEDDED_DOMAIN_ROUTE_POLICY_HEALING_V1_APPLIED =
            "embedded_domain_route_policy_healing_v1_applied"
        private const val KEY_FAILOVER_ACTIVE_ENDPOINT = "failover_active_endpoint_v1"
        private const val KEY_FAILOVER_LAST_PRIMARY_PROBE_AT_MS = "failover_last_primary_probe_at_ms_v1"
        private const val KEY_FAILOVER_PRIMARY_FAILURE_COUNT = "failover_primary_failure_count_v1"
        private const val KEY_FAILOVER_PRIMARY_PROBE_SUCCESS_COUNT = "failover_primary_probe_success_count_v1"
        private const val KEY_FAILOVER_SECONDARY_SINCE_MS = "failover_secondary_since_ms_v1"
        private const val KEY_IS_ACTIVATED = "is_activated"
        private const val KEY_LAST_ACTIVATION_AT = "last_activation_at"
        private const val KEY_LAST_DISMISSED_ANNOUNCEMENT_ID = "last_dismissed_announcement_id_v1"
        private const val KEY_LAST_EGRESS_DISCLAIMER_CODE_V1 = "last_egress_disclaimer_code_v1"
        private const val KEY_LAST_FULL_USER_CONFIG_BODY_BYTES_V1 = "last_full_user_config_body_bytes_v1"
        private const val KEY_LAST_OUTBOUND_HOST_HINT_V1 = "last_outbound_host_hint_v1"
        private const val KEY_LAST_PROFILE_ADDRESS_HOST_V1 = "last_profile_address_host_v1"
        private const val KEY_LAST_REQUESTED_TRANSPORT_V1 = "last_requested_transport_v1"
        private const val KEY_LAST_SELECTED_OUTBOUND_HOST_TRANSPORT_LOG_V1 =
            "last_selected_outbound_host_transport_log_v1"
        private const val KEY_LAST_SERVER_COUNTRY = "last_server_country"
        private const val KEY_LAST_SERVER_IP_FOR_COUNTRY = "last_server_ip_for_country"
        private const val KEY_LAST_SUCCESSFUL_USER_CONFIG_FETCH_WALL_MS_V1 = "last_successful_user_config_fetch_wall_ms_v1"
        private const val KEY_LAST_USER_CONFIG_FETCHED_CONFIG_EPOCH_V1 = "last_user_config_fetched_config_epoch_v1"
        private const val KEY_MANUAL_ENDPOINT_PINNED = "manual_endpoint_pinned_v1"
        private const val KEY_MIGRATE_SELECTED_ONLY_SELF_TO_ALL_V1 = "migrate_selected_only_self_to_all_v1"
        private const val KEY_MTU_CACHE_PREFIX = "mtu_cap_v1_"
        private const val KEY_PAYMENT_WEB_BASE_URL = "payment_web_base_url_v1"
        private const val KEY_PAYMENT_WEB_BROWSER_FALLBACK_JSON = "payment_web_browser_fallback_json_v1"
        private const val KEY_PAYMENT_WEB_BYPASS_DOMAINS_JSON = "payment_web_bypass_domains_json_v1"
        private const val KEY_PAYMENT_WEB_REQUIRES_DIRECT = "payment_web_requires_direct_v1"
        private const val KEY_PAYMENT_WEB_TARIFF_URL = "payment_web_tariff_url_v1"
        private const val KEY_PAY_API_BINDING_DEVICE_ID = "pay_api_binding_device_id_v1"
        private const val KEY_PAY_API_CLIENT_XHTTP_EXTRA_JSON = "pay_api_client_xhttp_extra_json_v1"
        private const val KEY_PAY_API_CONFIG_EPOCH = "pay_api_config_epoch_v1"
        private const val KEY_PAY_API_NO_TELEGRAM_MEDIA_DIRECT = "pay_api_no_telegram_media_direct_v1"
        private const val KEY_PAY_API_REALITY_FALLBACK_DIAL = "pay_api_reality_fallback_dial_v1"
        private const val KEY_PAY_API_REALITY_NGINX_SNI_ROUTE = "pay_api_reality_nginx_sni_route_v1"
        private const val KEY_PAY_API_REALITY_PRIMARY_PORT = "pay_api_reality_primary_port_v1"
        private const val KEY_PAY_API_REALITY_PUBLIC_PORT = "pay_api_reality_public_port_v1"
        private const val KEY_PAY_API_REALITY_STREAM_DIAL_HOST = "pay_api_reality_stream_dial_host_v1"
        private const val KEY_PAY_API_REALITY_TLS_SNI = "pay_api_reality_tls_sni_v1"
        private const val KEY_PAY_API_ROUTE_MEDIA_CIDR_JSON = "pay_api_route_media_cidr_json_v1"
        private const val KEY_PAY_API_TELEGRAM_DC_OUTBOUND = "pay_api_telegram_dc_outbound_v1"
        private const val KEY_PAY_API_TELEGRAM_MEDIA_OUTBOUND = "pay_api_telegram_media_outbound_v1"
        private const val KEY_PAY_API_TELEGRAM_OUTBOUND = "pay_api_telegram_outbound_v1"
        private const val KEY_PAY_API_TELEGRAM_ROUTE_DOMAINS_JSON = "pay_api_telegram_route_domains_json_v1"
        private const val KEY_PAY_API_TELEGRAM_ROUTE_HINT = "pay_api_telegram_route_hint_v1"
        private const val KEY_PAY_API_TELEGRAM_UPLOAD_MAX_PARALLEL = "pay_api_telegram_upload_max_parallel_v1"
        private const val KEY_PAY_API_TELEGRAM_UPLOAD_OUTBOUND = "pay_api_telegram_upload_outbound_v1"
        private const val KEY_PAY_API_TELEGRAM_XHTTP_INBOUND_POLICY = "pay_api_telegram_xhttp_inbound_policy_v1"
        private const val KEY_PAY_API_VLESS_TCP_DIAL_HOST = "pay_api_vless_tcp_dial_host_v1"
        private const val KEY_PAY_API_XHTTP_WEB_TUNING_REV = "pay_api_xhttp_web_tuning_rev_v1"
        private const val KEY_PREFERRED_PROTOCOL = "preferred_protocol_v1"
        private const val KEY_PRICING_CACHE = "pricing_cache_v1"
        private const val KEY_PRICING_CACHE_AT = "pricing_cache_at_v1"
        private const val KEY_PRICING_CACHE_STALE_HINT = "pricing_cache_stale_hint_v1"
        private const val KEY_PROBE_SUGGEST_USER_CONFIG_REFRESH_V1 = "probe_suggest_user_config_refresh_v1"
        private const val KEY_QUICK_SETTINGS_TILE_ADD_PROMPTED = "quick_settings_tile_add_prompted_v1"
        private const val KEY_SELECTED_APPS = "selected_apps"
        private const val KEY_SKIP_TRANSPORT_CONSISTENCY_CHECK_ONCE = "skip_transport_consistency_check_once_v1"
        private const val KEY_SKIP_USER_CONFIG_FETCH_ONCE = "skip_user_config_fetch_once_v1"
        private const val KEY_SUBSCRIPTION = "subscription"
        private const val KEY_SUBSCRIPTION_HINT_HAS_XHTTP_REALITY_V1 = "subscription_hint_has_xhttp_reality_v1_v2"
        private const val KEY_SUBSCRIPTION_OMIT_PACKET_ENCODING_TLS_XHTTP_V1 =
            "subscription_omit_packet_encoding_tls_xhttp_v1"
        private const val KEY_TRANSPORT_PREFERENCE = "transport_preference_v1"
        private const val KEY_USERCONFIG_ACTIVE_PROFILE_LANE_V2 = "userconfig_active_lane_v2_reality_rollout"
        private const val KEY_USERCONFIG_TLS_OFFLOAD_PRIMARY_V2 = "userconfig_tls_offload_primary_v2_xhttp_reality_tz"
        private const val KEY_USERCONFIG_VLESS_TCP_OUTBOUND_JSON_V1 = "userconfig_vless_tcp_outbound_json_v1"
        private const val KEY_USERCONFIG_VLESS_TCP_V1 = "userconfig_vless_tcp_uri_v1"
        private const val KEY_USERCONFIG_XHTTP_REALITY_ALT_V2 = "userconfig_xhttp_reality_alt_uri_v2"
        private const val KEY_USER_UUID = "user_uuid"
        private const val KEY_USE_EMBEDDED_DOMAIN_ROUTE_POLICY_V1 = "use_embedded_domain_route_policy_v1"
        private const val KEY_VLESS_AUTO_ROTATE_LAST_AT_MS = "vless_auto_rotate_last_at_ms_v1"
        private const val KEY_VLESS_ROTATION_AVAILABLE = "vless_rotation_available_v1"
        private const val KEY_VPN_ACTIVE_FLAG = "vpn_active_flag"
        private const val KEY_VPN_CONFIG = "vpn_config"
        private const val KEY_VPN_ENDPOINTS_CACHE_JSON_V1 = "vpn_endpoints_cache_json_v1"
        private const val KEY_VPN_MODE = "vpn_mode"

        /**
         * Upper bound applied only in mergeApiMirrorsFromServer.
         */
        private const val MAX_API_MIRRORS = 32

        /** Минимальный размер legacy sing-box JSON тела user-config. */
        const val MIN_LEGACY_SINGBOX_USER_CONFIG_BYTES_VE940 = 2800

        /** Минимальный размер тела user-config в виде `vless://` URI. */
        const val MIN_VLESS_URI_USER_CONFIG_BYTES_VE940 = 2000

        /**
         * Used both to create the encrypted file and to delete it during recovery.
         */
        private const val PREFS_FILE_NAME = "vpn_secure_prefs"
        private const val TAG = "mivano"

        /**
         * Stored values of the active-lane key; userConfigActiveProfileLane maps anything else to
         * main TLS.
         */
        const val USERCONFIG_PROFILE_LANE_MAIN_TLS = "main_tls_payload"
        const val USERCONFIG_PROFILE_LANE_REALITY = "reality_xhttp_payload"

        /**
         * Shared by every PreferencesManager in the process, and read and written only while
         * holding sharedPrefsGuard.
         */
        @Volatile
        private var sharedEncryptedPrefsInstance: SharedPreferences? = null
        private val sharedPrefsGuard = Any()

        /**
         * Creation, including any recovery, runs while holding the guard, so concurrent first
         * calls cannot build two instances.
         */
        private fun sharedEncryptedPrefs(applicationContext: Context): SharedPreferences {
            synchronized(sharedPrefsGuard) {
                sharedEncryptedPrefsInstance?.let { return it }
                val created = createEncryptedPrefsWithRecoveryStatic(applicationContext)
                sharedEncryptedPrefsInstance = created
                return created
            }
        }

        /** При ошибке создания удаляет повреждённый файл prefs и пробует ещё раз. */
        private fun createEncryptedPrefsWithRecoveryStatic(
            applicationContext: Context,
        ): SharedPreferences {
            // Master key with the AES256_GCM scheme, rebuilt on each attempt.
            fun buildMaster(): MasterKey =
                MasterKey.Builder(applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

            // Keys are encrypted with AES256_SIV and values with AES256_GCM.
            fun buildPrefs(master: MasterKey): SharedPreferences =
                EncryptedSharedPreferences.create(
                    applicationContext,
                    PREFS_FILE_NAME,
                    master,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
                )

            // On the first failure the error is logged, the prefs file deleted, the cached
            // instance cleared and creation retried once. If the retry also fails, its exception
            // is rethrown to the caller. Deleting the file loses the stored settings; the VPN
            // selection can come back from the backup prefs in init.
            return runCatching { buildPrefs(buildMaster()) }.getOrElse {
                runCatching {
                    OffLog.e(
                        TAG,
                        "EncryptedSharedPreferences create failed; wiping corrupted prefs",
                        it,
                    )
                    runCatching {
                        // Only the prefs file, with its copy cached in memory, is removed. The
                        // master key is rebuilt under the same builder settings on the retry.
                        applicationContext.deleteSharedPreferences(PREFS_FILE_NAME)
                    }
                    // Nested locking works because JVM monitors are reentrant: when reached from
                    // sharedEncryptedPrefs, this thread already holds the guard.
                    synchronized(sharedPrefsGuard) {
                        sharedEncryptedPrefsInstance = null
                    }
                    buildPrefs(buildMaster())
                }.getOrElse { se -> throw se }
            }
        }
    }
}
