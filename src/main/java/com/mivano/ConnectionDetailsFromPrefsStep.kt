package com.mivano

/** Страна последнего сервера из настроек и адрес сервера из профиля. */
internal class ConnectionDetailsFromPrefsStep(
    private val activity: MainActivity,
    private val server: String,
) {
    /**
     * Country is the last saved server's, trimmed; the IP line shows the profile's server as is.
     */
    fun run() {
        with(activity) {
            binding.countryText.text = getString(R.string.connection_country) + ": " + prefs.lastServerCountry.trim()
            binding.serverIpText.text = buildServerIpLine(server)
        }
    }
}
