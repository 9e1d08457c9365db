/*
 * Holds a weak link to the quick-settings tile service that is currently listening, and pushes
 * tile states onto that tile. attach replaces the link and null clears it, and applyTileState does
 * nothing while no tile is attached. The weak reference leaves the service free to be collected.
 */
package com.mivano.vpn

import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import java.lang.ref.WeakReference

/** Keeps the listening quick-settings tile in step with the tunnel. */
object VpnQuickSettingsHelper {
    /**
     * Volatile, so a link written from the tile's listening callbacks is seen by callers that
     * apply states on other threads.
     */
    @Volatile
    private var listening: WeakReference<TileService>? = null

    /** The tile of [service] receives the states from now on; null detaches it. */
    fun attach(service: TileService?) {
        listening = service?.let { WeakReference(it) }
    }

    /** Sets [state] ([Tile.STATE_ACTIVE] or [Tile.STATE_INACTIVE]) on the listening tile, if any. */
    @JvmStatic
    fun applyTileState(state: Int) {
        // Returns quietly when nothing is attached, when the service was already collected, or
        // when it has no qsTile at the moment.
        val tile = listening?.get()?.qsTile ?: return
        tile.state = state
        // The new state reaches the system UI only through updateTile, so skipping it leaves the
        // old icon showing.
        tile.updateTile()
    }
}
