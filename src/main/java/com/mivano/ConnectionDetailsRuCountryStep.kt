package com.mivano

internal class ConnectionDetailsRuCountryStep(
    private val activity: MainActivity,
    private val countryRu: String,
    private val geoKey: String,
) {
    /**
     * Sets the country line from countryRu and the IP line from geoKey.
     */
    fun run() {
        with(activity) {
            binding.countryText.text = getString(R.string.connection_country) + ": " + countryRu
            binding.serverIpText.text = buildServerIpLine(geoKey)
        }
    }
}
