package com.mivano

internal class ConnectionDetailsDisplayIpStep(
    private val activity: MainActivity,
    private val displayIp: String,
    private val server: String?,
) {
    fun run() {
        with(activity) {
            // A dash means no IP; fall back to the server, or leave the text unchanged.
            if (displayIp != getString(R.string.dash)) {
                binding.serverIpText.text = buildServerIpLine(displayIp)
            } else if (server != null) {
                binding.serverIpText.text = buildServerIpLine(server)
            }
        }
    }
}
