package com.mivano

internal fun MainActivity.combineVpnState(
    connected: Boolean,
    connectingFlag: Boolean,
    vpnServiceLive: Boolean,
): Triple<Boolean, Boolean, String> {
    // Connected takes precedence, so the connecting flag or a live service counts only while not
    // connected.
    val connecting = !connected && (connectingFlag || vpnServiceLive)
    val label = when {
        connected -> getString(R.string.connected)
        connecting -> "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026"
        else -> getString(R.string.disconnected)
    }
    return Triple(connected, connecting, label)
}
