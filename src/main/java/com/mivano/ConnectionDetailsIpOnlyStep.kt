/*
 * Shows the resolved server address in the main screen's IP line, after the country lookup in
 * MainActivity.refreshConnectionDetailsAsync returned nothing.
 */
package com.mivano

internal class ConnectionDetailsIpOnlyStep(
    private val activity: MainActivity,
    private val displayIp: String,
) {
    /**
     * Only the IP line changes; the country text is left as is.
     */
    fun run() {
        with(activity) {
            binding.serverIpText.text = buildServerIpLine(displayIp)
        }
    }
}
