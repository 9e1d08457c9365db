package com.mivano

internal class ConnectionDetailsGeoKeyStep(
    private val activity: MainActivity,
    private val geoKey: String,
) {
    /**
     * Only the IP line changes; the country text is left as is.
     */
    fun run() {
        with(activity) {
            binding.serverIpText.text = buildServerIpLine(geoKey)
        }
    }
}
