package com.mivano

internal class ConnectionDetailsCachedCountryStep(
    private val activity: MainActivity,
    private val cachedCountry: String,
    private val displayIp: String,
) {
    /**
     * Shows the cached country and builds the IP line from displayIp.
     */
    fun run() {
        with(activity) {
            binding.countryText.text = getString(R.string.connection_country) + ": " + cachedCountry
            binding.serverIpText.text = buildServerIpLine(displayIp)
        }
    }
}
