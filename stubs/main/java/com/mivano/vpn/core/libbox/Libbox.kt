// Stand-in for the native VPN engine library (libbox) that the app drives. It parses the config
// it is given, refuses one without an outbound tagged `proxy`, holds the running state, opens the
// tun through the platform interface, counts what apps send into it, and reports status (running,
// traffic counters) to command clients over a loopback socket. It forwards no traffic.
package com.mivano.vpn.core.libbox

import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong

/** Entry points of the engine. */
object Libbox {
    /** Loopback port the command server of the running service listens on (the app's GRPC_PORT). */
    const val COMMAND_SERVER_PORT = 17079

    @Volatile
    internal var localDnsTransport: LocalDNSTransport? = null

    @JvmStatic
    fun registerLocalDNSTransport(transport: LocalDNSTransport?) {
        localDnsTransport = transport
    }

    /** Parses [configContent]; throws when it is not JSON or has no `proxy` outbound. */
    @JvmStatic
    fun newService(configContent: String, platform: PlatformInterface): BoxService {
        val root = JSONObject(configContent)
        val outbounds = root.optJSONArray("outbounds") ?: JSONArray()
        val hasProxy = (0 until outbounds.length()).any {
            outbounds.optJSONObject(it)?.optString("tag") == "proxy"
        }
        // Unlike the real libbox, which accepts outbounds with any tags, this stub throws when no
        // outbound is tagged proxy. So a config with only a direct outbound fails to start here.
        if (!hasProxy) throw Exception("config: no outbound tagged proxy")
        return BoxService(root, platform)
    }

    @JvmStatic
    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions): CommandClient =
        CommandClient(handler, options)
}

/** Tun settings handed to [PlatformInterface.openTun]. */
class TunOptions(val mtu: Int, val inet4Address: String)

/** What the engine asks of the app: the tun, the default interface, the interface list. */
interface PlatformInterface {
    fun openTun(options: TunOptions): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
}

interface InterfaceUpdateListener {
    fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class NetworkInterface(val name: String, val index: Int)

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

interface ExchangeContext {
    fun success(result: String)
    fun rawSuccess(result: ByteArray)
    fun errnoCode(code: Int)
}

interface LocalDNSTransport {
    fun raw(): Boolean
    fun exchange(exchangeContext: ExchangeContext, message: ByteArray)
    fun lookup(exchangeContext: ExchangeContext, networkTag: String, domain: String)
}

/** A running engine instance: the tun it owns, its counters and its command server. */
class BoxService internal constructor(
    private val config: JSONObject,
    private val platform: PlatformInterface,
) {
    @Volatile
    var isRunning = false
        private set
    private val uplinkTotal = AtomicLong()
    /**
     * Nothing in this stub ever adds to downlinkTotal, so downlink and downlinkTotal always report
     * 0. The real engine counts traffic in both directions.
     */
    private val downlinkTotal = AtomicLong()
    private var tunFd = -1
    private var server: ServerSocket? = null
    /** Name of the default interface last reported by the platform ("" for none). */
    @Volatile
    private var defaultInterface = ""
    private val interfaceListener = object : InterfaceUpdateListener {
        override fun updateDefaultInterface(interfaceName: String, interfaceIndex: Int, isExpensive: Boolean, isConstrained: Boolean) {
            defaultInterface = interfaceName
        }
    }

    /** Opens the tun, watches the default interface and serves status; throws when the tun fails. */
    fun start() {
        val tun = config.optJSONArray("inbounds")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.firstOrNull { it.optString("type") == "tun" }
        }
        val mtu = tun?.optInt("mtu", 9000) ?: 9000
        val address = tun?.optJSONArray("address")?.optString(0) ?: "172.19.0.1/30"
        tunFd = platform.openTun(TunOptions(mtu, address))
        if (tunFd < 0) throw Exception("open tun: no descriptor")
        platform.startDefaultInterfaceMonitor(interfaceListener)
        val ss = ServerSocket(Libbox.COMMAND_SERVER_PORT, 8, InetAddress.getLoopbackAddress())
        server = ss
        isRunning = true
        Thread({ acceptLoop(ss) }, "libbox-command").apply { isDaemon = true }.start()
        Thread({ countTunUplink() }, "libbox-tun").apply { isDaemon = true }.start()
    }

    /** Counts the bytes apps send into the tun it was given as uplink traffic, while running. */
    private fun countTunUplink() {
        runCatching {
            FileInputStream("/proc/self/fd/$tunFd").use { input ->
                val buf = ByteArray(32 * 1024)
                while (isRunning) {
                    val n = input.read(buf)
                    if (n < 0) break
                    uplinkTotal.addAndGet(n.toLong())
                }
            }
        }
    }

    fun close() {
        if (!isRunning) return
        isRunning = false
        runCatching { platform.closeDefaultInterfaceMonitor(interfaceListener) }
        runCatching { server?.close() }
        server = null
    }

    private fun acceptLoop(ss: ServerSocket) {
        while (isRunning) {
            val s = runCatching { ss.accept() }.getOrNull() ?: return
            Thread({ serve(s) }, "libbox-command-client").apply { isDaemon = true }.start()
        }
    }

    /** Reads the client's interval, then writes one status line per interval while running. */
    private fun serve(s: Socket) {
        s.use {
            val reader = BufferedReader(InputStreamReader(s.getInputStream()))
            val interval = reader.readLine()?.toLongOrNull()?.coerceAtLeast(50L) ?: return
            val out = PrintWriter(s.getOutputStream(), true)
            var lastUp = uplinkTotal.get()
            var lastDown = downlinkTotal.get()
            while (isRunning && !out.checkError()) {
                val up = uplinkTotal.get()
                val down = downlinkTotal.get()
                out.println(
                    JSONObject()
                        .put("running", isRunning)
                        .put("uplinkTotal", up)
                        .put("downlinkTotal", down)
                        .put("uplink", (up - lastUp) * 1000 / interval)
                        .put("downlink", (down - lastDown) * 1000 / interval),
                )
                lastUp = up
                lastDown = down
                Thread.sleep(interval)
            }
        }
    }
}
