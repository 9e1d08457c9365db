// Stand-in for the native VPN engine library: the command client side (see Libbox.kt).
package com.mivano.vpn.core.libbox

import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket

interface LogIterator
interface OutboundGroupIterator
interface StringIterator
interface ConnectionEvents

/** One status report of the running engine. */
class StatusMessage(
    val trafficAvailable: Boolean,
    val uplink: Long,
    val downlink: Long,
    val uplinkTotal: Long,
    val downlinkTotal: Long,
)

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String)
    fun clearLogs()
    fun writeLogs(logs: LogIterator)
    fun writeStatus(msg: StatusMessage)
    fun writeGroups(groups: OutboundGroupIterator)
    fun initializeClashMode(modes: StringIterator, defaultMode: String)
    fun updateClashMode(mode: String)
    fun setDefaultLogLevel(level: Int)
    fun writeConnectionEvents(events: ConnectionEvents)
}

class CommandClientOptions {
    /** Milliseconds between status reports. */
    var statusInterval: Long = 1000L
    /** Loopback port of the command server. */
    var port: Int = Libbox.COMMAND_SERVER_PORT
    private val commands = mutableSetOf<Int>()

    /** Only [COMMAND_STATUS] is served by the stand-in. */
    fun addCommand(command: Int) {
        commands.add(command)
    }

    internal fun wantsStatus() = COMMAND_STATUS in commands

    companion object {
        const val COMMAND_STATUS = 1
    }
}

/** Connects to the engine's command server and hands each status report to the handler. */
class CommandClient internal constructor(
    private val handler: CommandClientHandler,
    private val options: CommandClientOptions,
) {
    @Volatile
    private var socket: Socket? = null

    /** Throws when no command server is listening on the port. */
    fun connect() {
        val s = Socket(InetAddress.getLoopbackAddress(), options.port)
        socket = s
        PrintWriter(s.getOutputStream(), true).println(options.statusInterval)
        handler.connected()
        Thread({ readLoop(s) }, "libbox-command-reader").apply { isDaemon = true }.start()
    }

    private fun readLoop(s: Socket) {
        val reason = runCatching {
            val reader = BufferedReader(InputStreamReader(s.getInputStream()))
            while (true) {
                val line = reader.readLine() ?: break
                if (!options.wantsStatus()) continue
                val o = JSONObject(line)
                handler.writeStatus(
                    StatusMessage(
                        trafficAvailable = o.optBoolean("running"),
                        uplink = o.optLong("uplink"),
                        downlink = o.optLong("downlink"),
                        uplinkTotal = o.optLong("uplinkTotal"),
                        downlinkTotal = o.optLong("downlinkTotal"),
                    ),
                )
            }
            "closed"
        }.getOrElse { it.message ?: "closed" }
        // A socket closed by disconnect() is not reported.
        if (socket === s) {
            socket = null
            handler.disconnected(reason)
        }
    }

    fun disconnect() {
        val s = socket
        socket = null
        s?.close()
    }

    /** Same as [disconnect] for the stand-in: there is no service-side session to close. */
    fun serviceClose() {
        disconnect()
    }
}
