/*
 * Wraps each pay API call in ApiMirrorRouting.withPayApiFailover. Once an answer arrives, the data
 * later calls rely on is copied into PreferencesManager: mirror lists, VPN endpoints, routing
 * hints and the config body. Every merge runs after the failover block, so nothing is stored when
 * the call throws. probePrimaryRecovery is the one call that bypasses the failover and switches
 * the base mirror itself.
 */
package com.mivano.data

import android.os.SystemClock
import com.mivano.data.models.ActivateRequest
import com.mivano.data.models.ActivateResponse
import com.mivano.data.models.AppBroadcastResponse
import com.mivano.data.models.CancelAutoRenewResponse
import com.mivano.data.models.DeactivateRequest
import com.mivano.data.models.DeactivateResponse
import com.mivano.data.models.Payment
import com.mivano.data.models.Subscription
import com.mivano.utils.DeviceTelemetry
import com.mivano.utils.EffectiveTransport
import com.mivano.utils.PaymentWebBypassConfig
import com.mivano.utils.PreferencesManager
import com.mivano.utils.VpnConfigValidator
import com.mivano.utils.activationDeviceNameForApi
import com.mivano.vpn.VlessTcpRealityCache
import java.io.IOException
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

/**
 * Pay API для экранов и VPN: каждый вызов идёт через failover зеркал [ApiMirrorRouting], а то, что
 * пришло, сохраняется в [PreferencesManager].
 */
class SubscriptionRepository(
    val apiService: ApiService,
    private val prefs: PreferencesManager,
) {

    /** Activation with a master key; the device is bound by the stored pay-API device id. */
    suspend fun activate(masterKey: String): ActivateResponse {
        // Device details are read once, before the failover block, so every mirror retry sends the
        // same values.
        val t = DeviceTelemetry.snapshot()
        val response = ApiMirrorRouting.withPayApiFailover(prefs, "activate") {
            apiService.activate(
                ActivateRequest(
                    masterKey = masterKey.trim(),
                    deviceId = prefs.getOrCreatePayApiBindingDeviceId(),
                    deviceName = activationDeviceNameForApi(),
                    deviceModel = t.model,
                    firmware = t.firmware,
                    screenResolution = t.screenResolution,
                ),
            )
        }
        prefs.mergeApiMirrorsFromServer(response.apiMirrors)
        return response
    }

    /**
     * Fetches the user config for [transport] and stores it with its routing hints, endpoints and
     * mirrors; returns the body for the active profile lane. An invalid body counts as a failed
     * mirror. HTTP errors come back as they are; any other failure becomes an IOException whose
     * message starts with "user-config", the form [com.mivano.utils.ApiErrorRu] explains.
     */
    suspend fun getConfig(uuid: String, transport: String): String {
        val requested = EffectiveTransport.normalizedUserChoice(transport)
        // Stored even if the request below fails. The next VLESS rotation sends this value as its
        // transport.
        prefs.lastRequestedTransport = requested
        val hint = prefs.effectiveOutboundHostHintForUserConfig()
        val response = try {
            ApiMirrorRouting.withPayApiFailover(prefs, "getConfig") {
                val r = apiService.getConfig(uuid, requested, hint, prefs.payApiXhttpWebTuningRev)
                val primary = r.config.orEmpty().sanitizeUserConfigPayloadFromApi(r.configFormat)
                VpnConfigValidator.reasonIfInvalidApiPrimaryTlsField(primary)?.let { reason ->
                    throw IOException("user-config: $reason")
                }
                r
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpException) {
            throw e
        } catch (e: Exception) {
            // An IOException the validator already prefixed keeps its message; anything else gets
            // the prefix. For example, a timeout with message "timeout" becomes "user-config:
            // timeout", and a null message becomes "user-config: null".
            throw if (e is IOException && e.message.orEmpty().startsWith("user-config")) e
            else IOException("user-config: ${e.message}", e)
        }
        prefs.mergeApiMirrorsFromServer(response.apiMirrors)
        prefs.applyPayApiTelegramRoutingHints(response)
        VlessTcpRealityCache.ingest(prefs, response.vlessTcp, "user-config")
        // The body returned by prefs, not response.config, feeds the endpoint fields and the size
        // below.
        val body = prefs.ingestUserConfigFromApiSuccess(
            response.config.sanitizeUserConfigPayloadFromApi(response.configFormat),
            response.vlessXhttpReality,
        )
        prefs.applySuccessfulVpnConfigFields(
            response.vpnEndpoints,
            response.selectedOutboundHost,
            response.profileAddressHost,
            response.egressDisclaimerCode,
            body,
        )
        // Size in UTF-8 bytes, not characters: a Cyrillic letter counts as 2 and an ASCII letter
        // as 1.
        prefs.lastFullUserConfigBodyBytes = body.toByteArray(Charsets.UTF_8).size
        prefs.lastUserConfigFetchedConfigEpoch = response.configEpoch
        prefs.lastSuccessfulUserConfigFetchWallMs = System.currentTimeMillis()
        return body
    }

    /** The subscription; its VPN metadata is merged into prefs, storing it is the caller's choice. */
    suspend fun getSubscription(uuid: String): Subscription {
        val sub = ApiMirrorRouting.withPayApiFailover(prefs, "getSubscription") {
            apiService.getSubscription(uuid)
        }
        prefs.mergeVpnMetadataFromSubscription(sub)
        return sub
    }

    /** Announcement and payment-web settings; mirrors and payment settings are stored. */
    suspend fun getAppBroadcast(): AppBroadcastResponse {
        val b = ApiMirrorRouting.withPayApiFailover(prefs, "getAppBroadcast") {
            apiService.getAppBroadcast()
        }
        prefs.mergeApiMirrorsFromServer(b.apiMirrors)
        PaymentWebBypassConfig.mergeFromBroadcast(prefs, b)
        return b
    }

    /** Stores whether the server allows VLESS rotation, and its current endpoints. */
    suspend fun syncVlessRotationState() {
        // With a missing or blank user uuid, no request is sent and the stored rotation flag stays
        // as it was.
        val uuid = prefs.userUuid?.trim()?.takeIf { it.isNotEmpty() } ?: return
        val status = ApiMirrorRouting.withPayApiFailover(prefs, "vpnStatus") {
            apiService.getVpnStatus(uuid)
        }
        // A null field counts as false, so rotation stays off unless the server answers true.
        prefs.vlessRotationAvailable = status.vlessRotationAvailable == true
        prefs.mergeVpnEndpointsFromVpnStatus(status)
    }

    suspend fun getPayments(uuid: String): List<Payment> =
        ApiMirrorRouting.withPayApiFailover(prefs, "getPayments") { apiService.getPayments(uuid) }

    suspend fun cancelAutoRenew(uuid: String): CancelAutoRenewResponse =
        ApiMirrorRouting.withPayApiFailover(prefs, "cancelAutoRenew") { apiService.cancelAutoRenew(uuid) }

    /** Unbinds this device from the stored user; null when no user is stored. */
    suspend fun deactivateCurrentDeviceForPayApi(): DeactivateResponse? {
        val uuid = prefs.userUuid?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val body = DeactivateRequest(userUuid = uuid, deviceId = prefs.getOrCreatePayApiBindingDeviceId())
        return ApiMirrorRouting.withPayApiFailover(prefs, "deactivate") { deactivateDevice(body) }
    }

    /**
     * While a secondary mirror is active, asks the primary (index 0) at most once per
     * [PRIMARY_PROBE_INTERVAL_MS]. After [PRIMARY_PROBE_SUCCESSES_TO_RETURN] answers in a row the
     * primary becomes active again and true is returned; otherwise the active mirror is kept.
     */
    suspend fun probePrimaryRecovery(uuid: String): Boolean {
        val active = prefs.apiActiveMirrorIndex
        // Nothing to do when the primary is already active or when there is no second mirror.
        if (active == 0 || prefs.apiMirrorList.size < 2) return false
        val now = SystemClock.elapsedRealtime()
        val last = prefs.failoverLastPrimaryProbeAtMs
        // Rate limit on the elapsedRealtime clock. With the last probe at 100_000 ms, a call at
        // 130_000 has a gap of 30_000, inside 0 until 60_000, and returns; a call at 170_000
        // probes. Zero means no probe yet, and a stored time later than now gives a negative gap,
        // which does not block.
        if (last > 0L && now - last in 0 until PRIMARY_PROBE_INTERVAL_MS) return false
        // Stamped before the request, so a failed or cancelled probe still waits out the interval.
        prefs.failoverLastPrimaryProbeAtMs = now
        // The base points at index 0 for one direct request, outside the failover, so only the
        // primary is asked. Every false return, and cancellation, restores the active index.
        ApiMirrorRouting.setBaseForMirrorIndex(prefs, 0)
        val ok = try {
            apiService.getVpnStatus(uuid)
            true
        } catch (e: CancellationException) {
            ApiMirrorRouting.setBaseForMirrorIndex(prefs, active)
            throw e
        } catch (_: Exception) {
            false
        }
        if (!ok) {
            prefs.failoverPrimaryFailureCount = prefs.failoverPrimaryFailureCount + 1
            // A failure resets the streak, so the needed answers must come from consecutive
            // probes.
            prefs.failoverPrimaryProbeSuccessCount = 0
            ApiMirrorRouting.setBaseForMirrorIndex(prefs, active)
            return false
        }
        // With PRIMARY_PROBE_SUCCESSES_TO_RETURN at 2, the first success stores 1 and returns
        // false. The next probe, at least a minute later, reaches 2 and switches.
        val successes = prefs.failoverPrimaryProbeSuccessCount + 1
        if (successes < PRIMARY_PROBE_SUCCESSES_TO_RETURN) {
            prefs.failoverPrimaryProbeSuccessCount = successes
            ApiMirrorRouting.setBaseForMirrorIndex(prefs, active)
            return false
        }
        // The base is left on index 0 rather than restored, and the success is recorded for that
        // index.
        ApiMirrorRouting.recordPayApiMirrorSuccess(prefs, 0)
        return true
    }

    private companion object {
        const val PRIMARY_PROBE_INTERVAL_MS = 60_000L
        const val PRIMARY_PROBE_SUCCESSES_TO_RETURN = 2
    }
}
