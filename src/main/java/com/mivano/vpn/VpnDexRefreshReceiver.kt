package com.mivano.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mivano.utils.OffLog

/**
 * После переустановки APK ([Intent.ACTION_MY_PACKAGE_REPLACED]) останавливает процесс :vpn, если он запущен,
 * чтобы следующий коннект шёл в свежий DEX.
 */
class VpnDexRefreshReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action is ignored.
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        val app = context.applicationContext
        OffLog.i(TAG, "MY_PACKAGE_REPLACED -> optional kill :vpn for fresh dex")
        // The next connect then starts a new :vpn process that loads the replaced code.
        VpnSubprocessCtl.killVpnProcessIfRunning(app)
    }

    private companion object {
        private const val TAG = "VpnDexRefreshReceiver"
    }
}
