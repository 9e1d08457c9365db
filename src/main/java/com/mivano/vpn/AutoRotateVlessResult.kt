package com.mivano.vpn

import android.content.Context

import com.mivano.data.VlessEndpointRotation

/** Tries to rotate a degraded VLESS endpoint using the service's preferences. */
internal suspend fun autoRotateVlessResult(
    appCtx: Context,
    service: MivanoVpnService,
): Result<*> =
    VlessEndpointRotation.tryRotateDegraded(
        appCtx,
        service.prefs,
    )
