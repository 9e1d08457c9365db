package com.mivano

/** Последний известный сервер из настроек + геоключ раннего блока. */
internal class ConnectionDetailsFromPrefsStep(
    private val activity: MainActivity,
    private val geoKeyEarly: String,
) {
    /**
     * Country is the last saved server's, trimmed; the IP line shows the early geo key.
     */
    fun run() {
        with(activity) {
            binding.countryText.text = getString(R.string.connection_country) + ": " + prefs.lastServerCountry.trim()
            binding.serverIpText.text = buildServerIpLine(geoKeyEarly)
        }
    }
}
