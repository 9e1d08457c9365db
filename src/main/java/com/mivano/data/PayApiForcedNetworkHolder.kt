package com.mivano.data

import android.net.Network

/**
 * Сеть вне VPN, выбранная для pay API на время [PayApiClearnet.withBinding]; `null` — без привязки.
 */
object PayApiForcedNetworkHolder {
    /**
     * Volatile makes the value set by withBinding visible to request threads.
     */
    @Volatile
    var network: Network? = null
}
