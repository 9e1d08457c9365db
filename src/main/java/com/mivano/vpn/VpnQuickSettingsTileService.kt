/*
 * Backs the quick-settings tile that shows whether the tunnel runs and toggles it. While the tile
 * is visible, onStartListening attaches this service to VpnQuickSettingsHelper and shows the
 * current state, and onStopListening detaches it. A click runs VpnServiceTask on a new thread.
 * handleTileClick decides between stopping and starting, then posts the resulting tile state to
 * the main thread through VpnQuickSettingsConsumer.
 */
package com.mivano.vpn

import android.os.Handler
import android.os.Looper
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import com.mivano.utils.PreferencesManager
import com.mivano.utils.VpnServicePresence

/** Quick-settings tile: shows whether the tunnel runs; a click connects or disconnects. */
class VpnQuickSettingsTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        VpnQuickSettingsHelper.attach(this)
        // Presence of the running VPN service is read fresh on every listen, so the tile is
        // correct even after a change made while it was hidden.
        VpnQuickSettingsHelper.applyTileState(tileStateFor(VpnServicePresence.isOurVpnServiceRunning(this)))
    }

    override fun onStopListening() {
        // Detaching stops later state updates from reaching a tile the system no longer shows.
        VpnQuickSettingsHelper.attach(null)
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        // startVpn may pause for the OEM stop cooldown, so the toggle runs off the main thread.
        Thread(VpnServiceTask(this, TASK_TILE_CLICK), "qs-tile-click").start()
    }

    companion object {
        /**
         * A negative code, passed to VpnServiceTask to mark this work as a tile click.
         */
        private const val TASK_TILE_CLICK = -1

        private fun tileStateFor(active: Boolean) = if (active) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE

        /**
         * Disconnects a running tunnel, else connects the stored profile while the stored
         * subscription is in force (as the main screen's button); then updates the tile.
         */
        @JvmStatic
        fun handleTileClick(service: VpnQuickSettingsTileService) {
            val manager = VpnManager(service.applicationContext)
            // Worked cases: service running gives stopVpn and false (inactive). No stored
            // subscription gives null, and null != true gives false without a start. An active
            // subscription whose startVpn returns NoConfig or VpnPermissionPending also gives
            // false. Only Success gives true (active).
            val connected = if (VpnServicePresence.isOurVpnServiceRunning(service)) {
                manager.stopVpn()
                false
            } else if (PreferencesManager(service.applicationContext).subscription?.isEffectivelyActive() != true) {
                false
            } else {
                manager.startVpn() is VpnStartResult.Success
            }
            // The click work runs off the main thread, so the tile update is handed back to the
            // main looper.
            Handler(Looper.getMainLooper()).post { VpnQuickSettingsConsumer().accept(tileStateFor(connected)) }
        }
    }
}
