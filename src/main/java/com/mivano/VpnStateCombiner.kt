package com.mivano

internal fun MainActivity.combineVpnState(
    connected: Boolean,
    connectingFlag: Boolean,
    connectPending: Boolean,
): Triple<Boolean, Boolean, String> {
    // Connected takes precedence, so the connecting flag or a pending connect counts only while not
    // connected.
    val connecting = !connected && (connectingFlag || connectPending)
    val label = when {
        connected -> getString(R.string.connected)
        connecting -> "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435\u2026"
        else -> getString(R.string.disconnected)
    }
    return Triple(connected, connecting, label)
}
