package com.mivano

internal class ConnectionDetailsRuCountryStep(
    private val activity: MainActivity,
    private val countryRu: String,
    private val displayIp: String,
) {
    /**
     * Sets the country line from countryRu and the IP line from displayIp.
     */
    fun run() {
        with(activity) {
            binding.countryText.text = getString(R.string.connection_country) + ": " + countryRu
            binding.serverIpText.text = buildServerIpLine(displayIp)
        }
    }
}
