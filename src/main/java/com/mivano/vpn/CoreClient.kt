/*
 * Connects to the core's command server through a libbox CommandClient and turns what it reports
 * into CoreStatus values for a single listener. connect builds the client with a statusInterval of
 * 1000 and command 1. The handler's connected and disconnected callbacks emit zeroed counters with
 * isRunning true or false, and writeStatus maps the traffic counters. The listener must be set
 * with startListening before connect, or the first connected event goes unseen. Tearing down
 * clears the client but keeps the listener.
 */
package com.mivano.vpn

import com.mivano.vpn.core.libbox.CommandClient
import com.mivano.vpn.core.libbox.CommandClientHandler
import com.mivano.vpn.core.libbox.CommandClientOptions
import com.mivano.vpn.core.libbox.ConnectionEvents
import com.mivano.vpn.core.libbox.Libbox
import com.mivano.vpn.core.libbox.LogIterator
import com.mivano.vpn.core.libbox.OutboundGroupIterator
import com.mivano.vpn.core.libbox.StatusMessage
import com.mivano.vpn.core.libbox.StringIterator

class CoreClient {
    /**
     * Non-null while a client exists; set to null by the disconnected callback, by a failed setup
     * and by stopListening.
     */
    private var commandClient: CommandClient? = null
    /**
     * Each startListening replaces the single listener; nothing shown clears it.
     */
    private var onStatusListener: ((CoreStatus) -> Unit)? = null

    private val handler = object : CommandClientHandler {
            override fun connected() { emit(true) }
            // The core closed the link (stop or reload): the next connect opens a new client.
            override fun disconnected(message: String) { commandClient = null; emit(false) }
            override fun clearLogs() {}
            override fun writeLogs(logs: LogIterator) {}
            // isRunning here comes from trafficAvailable, not from the connection state.
            override fun writeStatus(msg: StatusMessage) {
                onStatusListener?.invoke(
                    CoreStatus(
                        isRunning = msg.trafficAvailable,
                        uploadTotal = msg.uplinkTotal,
                        downloadTotal = msg.downlinkTotal,
                        uploadSpeed = msg.uplink,
                        downloadSpeed = msg.downlink
                    )
                )
            }
            override fun writeGroups(groups: OutboundGroupIterator) {}
            override fun initializeClashMode(modes: StringIterator, defaultMode: String) {}
            override fun updateClashMode(mode: String) {}
            override fun setDefaultLogLevel(level: Int) {}
            override fun writeConnectionEvents(events: ConnectionEvents) {}
        }

    /** Connects to the core's command server on [port] unless a client is up; status goes to the listener. */
    fun connect(port: Int) {
        // A second connect while a client exists does nothing, so no duplicate clients are
        // created.
        if (commandClient != null) return
        try {
            val options = CommandClientOptions().apply {
                statusInterval = 1000L
                this.port = port
                addCommand(1)
            }
            commandClient = Libbox.newCommandClient(
                handler,
                options
            )
            commandClient?.connect()
        } catch (_: Exception) {
            // A failed setup leaves no client, so a later connect call tries again.
            commandClient = null
        }
    }

    fun disconnect() {
        // Same as stopListening; the listener stays set for a later connect.
        stopListening()
    }

    fun startListening(onStatus: (CoreStatus) -> Unit) {
        onStatusListener = onStatus
    }

    fun stopListening() {
        // Separate runCatching blocks mean a failing disconnect still lets serviceClose run, and
        // the client is cleared either way.
        runCatching { commandClient?.disconnect() }
        runCatching { commandClient?.serviceClose() }
        commandClient = null
    }

    private fun emit(isRunning: Boolean) {
        onStatusListener?.invoke(
            CoreStatus(
                isRunning = isRunning,
                uploadTotal = 0L,
                downloadTotal = 0L,
                uploadSpeed = 0L,
                downloadSpeed = 0L
            )
        )
    }
}
