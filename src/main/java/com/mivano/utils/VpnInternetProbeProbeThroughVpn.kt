/*
 * Decides whether the internet is reachable through this app's VPN, trying cheaper evidence first
 * and real HTTPS requests last. probeThroughVpnBody allows one probe at a time using the shared
 * probeInProgress flag, then hands off to runProbeThroughVpn. That function accepts a fresh
 * service-side Clash delay or a screen-off skip before asking the core for a Clash delay.
 * afterClashDelay then tries, in order, box-log dial evidence, the XHTTP degraded-egress check,
 * and OkHttp requests bound to our VPN Network, with a clearnet retry used only to choose what to
 * record. The exhausted-failure mark for TCP health is set only when the VPN requests all fail;
 * most true results clear it.
 */
package com.mivano.utils

import android.content.Context
import android.net.ConnectivityManager
import com.mivano.debug.Debug217a1eLog
import com.mivano.debug.Debug443a2eLog
import com.mivano.debug.Debug702f33Log
import com.mivano.debug.DebugC9b0c0Log
import com.mivano.debug.DebugF88e72Log
import com.mivano.debug.SessionRuntimeLog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * A second caller polls every 500 ms for up to 40 attempts, about 20 s, and stops early once the
 * running probe clears the flag. If the flag is still set after that, it does not start its own
 * probe.
 */
internal suspend fun VpnInternetProbe.probeThroughVpnBody(scenario: String, appContext: Context): Boolean {
if (probeInProgress) {
    OffLog.i("VpnInternetProbe", "probe wait busy scenario=$scenario")
    for (attempt in 1..40) {
        delay(500)
        if (!probeInProgress) break
    }
    if (probeInProgress) {
        OffLog.w("VpnInternetProbe", "probe skip still busy scenario=$scenario")
        DebugF88e72Log.log(
            appContext,
            "H-F",
            "VpnInternetProbe.probeThroughVpn",
            "probe_busy_timeout",
            mapOf("scenario" to scenario.take(48)),
        )
        // When still busy, the answer comes only from the service Clash delay: true if it is
        // fresh, otherwise false, with no network check of its own.
        return serviceClashDelayFresh(appContext)
    }
}
// The flag is set before the try so that finally resets it on a normal return, an exception or
// coroutine cancellation alike. Without that, later callers would wait the full 20 s every time.
probeInProgress = true
try {
        return runProbeThroughVpn(scenario, appContext)
    } finally {
        probeInProgress = false
    }
}

private suspend fun VpnInternetProbe.runProbeThroughVpn(scenario: String, appContext: Context): Boolean {
// ctx is the application context, used for the probe checks and most logs; the caller's context is
// passed on only for a few logs and preferences.
val ctx = appContext.applicationContext
// A fresh delay measured by the service is accepted as proof of connectivity, so the slower core
// delay request and socket tests are skipped.
if (serviceClashDelayFresh(ctx)) {
    OffLog.i("VpnInternetProbe", "probe_ok_service_clash_fresh scenario=$scenario")
    DebugF88e72Log.log(
        ctx,
        "H-C",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_service_clash_fresh",
        serviceClashDelayFreshSnapshot(ctx) + mapOf("scenario" to scenario.take(48)),
    )
    clearProbeExhaustedClashVpnFailForTcpHealth()
    return true
}
// This true result leaves the exhausted-failure mark as it was, unlike the other early successes,
// so an earlier failure mark survives a screen-off skip.
if (shouldSkipProbeForBatteryVe986(ctx, scenario)) {
    OffLog.i("VpnInternetProbe", "VE986: skip probe screen_off scenario=$scenario")
    return true
}
// The core's Clash delay result decides the first branch of afterClashDelay; the later paths are
// fallbacks reached only when it is false.
val clashOk = probeCoreOutboundViaClashDelay(ctx, scenario)
return afterClashDelay(ctx, appContext, scenario, clashOk)
}

private suspend fun VpnInternetProbe.afterClashDelay(
ctx: Context,
    appContext: Context,
    scenario: String,
    clashOk: Boolean,
): Boolean {
// #region agent log
runCatching {
    Debug443a2eLog.append(
        ctx,
        "H2",
        "VpnInternetProbe.probeThroughVpn",
        "clash_delay_outcome",
        mapOf(
            "ok" to clashOk.toString(),
            "scenario" to scenario.take(48),
        ),
    )
}
runCatching {
    Debug702f33Log.append(
        ctx,
        "E",
        "VpnInternetProbe.probeThroughVpn",
        "clash_delay_checked",
        mapOf(
            "clash_delay_ok" to clashOk.toString(),
            "scenario" to scenario.take(48),
        ),
        "vpn-pages",
    )
}
// #endregion
if (clashOk) {
    // A core delay success clears both the TCP-health failure mark and any pending suggestion to
    // refresh the user config set by an earlier failed probe.
    clearProbeExhaustedClashVpnFailForTcpHealth()
    PreferencesManager(appContext).clearProbeSuggestedUserConfigRefresh()
    OffLog.i("VpnInternetProbe", "probe_ok_via_core_clash scenario=$scenario")
    DebugF88e72Log.log(
        ctx,
        "H-D",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_via_clash",
        mapOf("scenario" to scenario.take(48)),
    )
    SessionRuntimeLog.log(
        appContext,
        "pre-fix",
        "H12",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_via_core_clash",
        mapOf("scenario" to scenario),
    )
    return true
}

// При свежем Clash delay не проверяем VPN Network (socket + DNS).
if (serviceClashDelayFresh(ctx)) {
    OffLog.i("VpnInternetProbe", "probe_ok_service_clash_after_ui_fail scenario=$scenario")
    DebugF88e72Log.log(
        ctx,
        "H-C",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_service_clash_after_ui_clash_fail",
        serviceClashDelayFreshSnapshot(ctx) + mapOf("scenario" to scenario.take(48)),
    )
    clearProbeExhaustedClashVpnFailForTcpHealth()
    return true
}

// Recent successful dials in the box log count as connectivity even though the Clash delay failed.
if (probeOkFromRecentBoxLogVlessDials(ctx, scenario)) {
    clearProbeExhaustedClashVpnFailForTcpHealth()
    OffLog.i("VpnInternetProbe", "probe_ok_via_box_log scenario=$scenario")
    SessionRuntimeLog.log(
        appContext,
        "pages-load-debug",
        "VE439",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_via_box_log_after_clash_fail",
        mapOf("scenario" to scenario),
    )
    return true
}

// This check runs again further down, after clearnet requests succeed, where it can still turn a
// failure into true.
if (probeOkXhttpDegradedEgressVe875(ctx, scenario)) {
    clearProbeExhaustedClashVpnFailForTcpHealth()
    return true
}

val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val ownUid = ctx.applicationInfo.uid
    // Only a VPN Network tied to our own uid is accepted. When none is found the probe returns
    // false without trying clearnet and without setting the exhausted-failure mark.
    val vpnNet = findOurVpnNetwork(cm, ownUid)
    if (vpnNet == null) {
        SessionRuntimeLog.log(
            appContext,
            "pre-fix",
            "H12",
            "VpnInternetProbe.probeThroughVpn",
            "probe_no_vpn_net",
            mapOf("scenario" to scenario),
        )
        // #region agent log
        runCatching {
            Debug702f33Log.append(
                ctx,
                "C",
                "VpnInternetProbe.probeThroughVpn",
                "vpn_network_not_owned_or_missing",
                mapOf("scenario" to scenario.take(48)),
                "vpn-pages",
            )
        }
        // #endregion
        // #region agent log
        runCatching {
            Debug7ceeaLog.append(
                ctx,
                "H-E",
                "VpnInternetProbe.probeThroughVpn",
                "no_vpn_net",
                mapOf("scenario" to scenario.take(96)),
            )
        }
        // #endregion
        OffLog.w("VpnInternetProbe", "probe fail no_vpn_net scenario=$scenario")
        return false
    }

    val urls = buildProbeUrlList()
    // Each phase uses the shared single-request timeout, while the whole call is capped at 8 s.
    // The socket factory and DNS are bound to vpnNet, so requests and lookups go through the VPN
    // Network rather than the default one.
    val client = OkHttpClient.Builder()
        .connectTimeout(Constants.VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
        .readTimeout(Constants.VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
        .writeTimeout(Constants.VPN_INTERNET_SINGLE_REQUEST_TIMEOUT_SEC.toLong(), TimeUnit.SECONDS)
        .callTimeout(8L, TimeUnit.SECONDS)
        .socketFactory(vpnNet.socketFactory)
        .dns(OwnedNetworkDns(vpnNet))
        .followRedirects(true)
        .retryOnConnectionFailure(true)
        .build()
    // coroutineScope returns only after every child coroutine started in its block has finished,
    // so the result is read only after all of that work has completed.
    val anyOkViaVpn = coroutineScope {
        anyViaVpn(urls, client, scenario, ctx)
    }

    if (!anyOkViaVpn) {
        OffLog.w(
            "VpnInternetProbe",
            "probe_vpn_path_failed try_clearnet scenario=$scenario " +
                "(own_uid often excluded from tunnel; other_apps_ok)",
        )
        // The clearnet result never makes the probe succeed by itself; it only decides whether the
        // degraded-egress check and the refresh suggestion are tried.
        val clearClient = clearnetProbeClient()
        val anyClearnet = coroutineScope {
            anyClearnet(urls, clearClient, scenario, ctx)
        }
        SessionRuntimeLog.log(
            appContext,
            "pre-fix",
            "H12",
            "VpnInternetProbe.probeThroughVpn",
            "probe_result",
            mapOf(
                "scenario" to scenario,
                "anyViaVpn" to "false",
                "anyClearnet" to anyClearnet.toString(),
                "urlCount" to urls.size.toString(),
            ),
        )
        // #region agent log
        runCatching {
        Debug7ceeaLog.append(
                ctx,
                "H-E",
                "VpnInternetProbe.probeThroughVpn",
                "probe_result",
                mapOf(
                    "scenario" to scenario.take(96),
                    "anyViaVpn" to "false",
                    "anyClearnet" to anyClearnet.toString(),
                    "urlCount" to urls.size.toString(),
                ),
            )
        }
        // #endregion
        // #region agent log
        runCatching {
            Debug702f33Log.append(
                ctx,
                "E",
                "VpnInternetProbe.probeThroughVpn",
                "probe_exhausted_clash_fail_socket_fail",
                mapOf(
                    "anyViaVpn" to "false",
                    "any_clearnet" to anyClearnet.toString(),
                    "scenario" to scenario.take(48),
                    "url_count" to urls.size.toString(),
                ),
                "vpn-pages",
            )
        }
        // #endregion
        markProbeExhaustedClashVpnFailForTcpHealth()
        // The mark was set just before this, and it is cleared again only if clearnet works and
        // the degraded-egress check now passes.
        if (anyClearnet && probeOkXhttpDegradedEgressVe875(ctx, scenario)) {
            clearProbeExhaustedClashVpnFailForTcpHealth()
            return true
        }
        // A working clearnet with a failing VPN path can lead to a suggestion to refresh the user
        // config. The probe still returns false below whether or not the suggestion is made.
        if (anyClearnet && probeShouldSuggestUserConfigRefresh(ctx, scenario)) {
            PreferencesManager(ctx).suggestUserConfigRefreshFromProbe()
            runCatching {
                DebugC9b0c0Log.append(
                    ctx,
                    "H75",
                    "VpnInternetProbe.probeThroughVpn",
                    "probe_sets_user_config_refresh_suggestion",
                    mapOf("scenario" to scenario.take(48)),
                    "vpn-no-internet",
                )
            }
            runCatching {
                Debug702f33Log.append(
                    ctx,
                    "H75",
                    "VpnInternetProbe.probeThroughVpn",
                    "probe_sets_user_config_refresh_suggestion",
                    mapOf("scenario" to scenario.take(48)),
                    "vpn-no-internet",
                )
            }
            SessionRuntimeLog.log(
                appContext,
                "pre-fix",
                "H12",
                "VpnInternetProbe.probeThroughVpn",
                "probe_clearnet_ok_vpn_strict_fail",
                mapOf(
                    "scenario" to scenario,
                    "note" to "clearnet_ok_ignored_for_vpn_ready_ui",
                ),
            )
            // #region agent log
            runCatching {
                Debug702f33Log.append(
                    ctx,
                    "E",
                    "VpnInternetProbe.probeThroughVpn",
                    "clearnet_ok_vpn_strict_fail",
                    mapOf(
                        "scenario" to scenario.take(48),
                        "any_clearnet" to anyClearnet.toString(),
                    ),
                    "vpn-pages",
                )
            }
            // #endregion
        }
        // VE556: все пути probe зафейлены; в лог пишется и pending TLS handshake.
        val probePendingTls = tlsHandshakePendingInRecentBoxLog(ctx)
        // #region agent log
        runCatching {
            // Here the box-log check is called again only to record its current value; its result
            // does not change the return value.
            Debug217a1eLog.append(
                ctx,
                "H-PROBE",
                "VpnInternetProbe.probeThroughVpn",
                "probe_fail_all_paths",
                mapOf(
                    "scenario" to scenario.take(48),
                    "clash_delay_ok" to clashOk.toString(),
                    "any_clearnet" to anyClearnet.toString(),
                    "box_log_ok" to probeOkFromRecentBoxLogVlessDials(ctx, scenario).toString(),
                    "tls_pending" to probePendingTls.toString(),
                ),
                "ve556",
            )
        }
        // #endregion
        // #region agent log
        DebugF88e72Log.log(
            ctx,
            "H-E",
            "VpnInternetProbe.probeThroughVpn",
            "probe_fail_all_paths",
            mapOf(
                "scenario" to scenario.take(48),
                "clash_delay_ok" to clashOk.toString(),
                "any_clearnet" to anyClearnet.toString(),
                "tls_pending" to probePendingTls.toString(),
            ) + serviceClashDelayFreshSnapshot(ctx),
        )
        // #endregion
        return false
    }
    // At least one request over the VPN Network succeeded, so the failure mark is cleared. Unlike
    // the core delay path, the config refresh suggestion is left untouched.
    clearProbeExhaustedClashVpnFailForTcpHealth()
    SessionRuntimeLog.log(
        appContext,
        "pre-fix",
        "H12",
        "VpnInternetProbe.probeThroughVpn",
        "probe_ok_via_vpn",
        mapOf(
            "scenario" to scenario,
            "urlCount" to urls.size.toString(),
        ),
    )
    // #region agent log
    runCatching {
        Debug702f33Log.append(
            ctx,
            "E",
            "VpnInternetProbe.probeThroughVpn",
            "https_via_vpn_socket_ok",
            mapOf(
                "url_count" to urls.size.toString(),
                "scenario" to scenario.take(48),
            ),
            "vpn-pages",
        )
    }
    // #endregion
    // #region agent log
    runCatching {
        Debug7ceeaLog.append(
            ctx,
            "H-E",
            "VpnInternetProbe.probeThroughVpn",
            "probe_ok_via_vpn",
            mapOf(
                "scenario" to scenario.take(96),
                "urlCount" to urls.size.toString(),
            ),
        )
    }
    // #endregion
    return true
}
