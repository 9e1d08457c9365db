/*
 * Shows the applied profile's outbound server in the server line, falling back to a dash string
 * when no server can be extracted.
 */
package com.mivano

import com.mivano.data.VlessEndpointRotation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.applyServerEndpoint(appliedRaw: String) {
    val server = VlessEndpointRotation.extractOutboundServerFromProfileRaw(appliedRaw)
    val displayRaw = if (server.isNullOrEmpty()) getString(R.string.dash) else resolveServerEndpointForDisplay(server)
    // The display text is worked out on the caller's dispatcher, and only the view updates switch
    // to the main thread.
    withContext(Dispatchers.Main) {
        binding.serverIpText.text = buildServerIpLine(displayRaw)
        bindTransportIndicator()
    }
}
