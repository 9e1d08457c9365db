/*
 * Tracks the device's non-VPN uplink network. It reports that network's interface name and index
 * to an InterfaceUpdateListener, and reports handoffs to an OnUplinkInterfaceChangedListener.
 * start registers a ConnectivityManager callback on the main looper. Each callback only updates
 * defaultNetwork and queues notifyListener on one single-thread executor, so interface lookup and
 * the lastNotifiedIface/pendingOutageRecovery bookkeeping run one at a time, in arrival order.
 * start must run first: until it stores a context, and again after stop clears it, scheduleNotify
 * drops every request. stop unregisters the callback and resets the state, so a later start begins
 * from an empty interface.
 */
package com.mivano.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.mivano.debug.NetHandoffDebugLog
import com.mivano.utils.OffLog
import com.mivano.vpn.core.libbox.InterfaceUpdateListener
import java.net.NetworkInterface
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference

object VpnDefaultNetworkMonitor {

    private const val TAG = "mivano"

    /**
     * Null before start and after stop; scheduleNotify uses it as the on/off switch, and each
     * queued task keeps the value it saw.
     */
    private val appContext = AtomicReference<Context?>(null)
    private val listenerRef = AtomicReference<InterfaceUpdateListener?>(null)

    /** Сериализация вызовов [InterfaceUpdateListener] в одном фоновом потоке. */
    private val notifyExecutor: ExecutorService = Executors.newSingleThreadExecutor(VpnThreadFactory(4))

    @JvmStatic
    fun newNotifyThread(runnable: Runnable): Thread = Thread(runnable, "vpn-def-net").apply { isDaemon = true }

    /**
     * Written and read only inside synchronized(this) in start and stop.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    @Volatile
    private var registered = false

    @Volatile
    internal var defaultNetwork: Network? = null

    /**
     * Empty means nothing has been reported yet or the last report was a full outage; each new
     * interface is compared against it to decide whether onChanged fires.
     */
    @Volatile
    private var lastNotifiedIface = ""

    /** После потери сети: при следующем появлении uplink всё равно вызвать [OnUplinkInterfaceChangedListener.onChanged]. */
    @Volatile
    private var pendingOutageRecovery = false

    @Volatile
    private var uplinkChangeListener: OnUplinkInterfaceChangedListener? = null

    interface OnUplinkInterfaceChangedListener {
        /** Фоновый поток; [prevIface] пустой только после полной потери сети. */
        fun onChanged(prevIface: String, newIface: String, transportLabel: String)
    }

    fun setUplinkChangeListener(uplinkChangeListener: OnUplinkInterfaceChangedListener?) {
        this.uplinkChangeListener = uplinkChangeListener
    }

    /**
     * A queued task keeps its captured context, so a task queued just before stop may still run
     * after it.
     */
    internal fun scheduleNotify(network: Network?) {
        val ctx = appContext.get() ?: return
        notifyExecutor.execute { notifyListener(ctx, network) }
    }

    /**
     * Pushing the current network at once lets a newly set listener get the current interface
     * without waiting for a network callback.
     */
    fun setListener(listener: InterfaceUpdateListener?) {
        listenerRef.set(listener)
        scheduleNotify(defaultNetwork)
    }

    fun start(app: Context) {
        val applicationContext = app.applicationContext
        // Stored before the lock and the registered check, so a repeated start still refreshes the
        // context that scheduleNotify uses.
        appContext.set(applicationContext)
        synchronized(this) {
            if (registered) return
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val handler = Handler(Looper.getMainLooper())
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    defaultNetwork = network
                    scheduleNotify(network)
                }

                override fun onLost(network: Network) {
                    // Losing any network other than the tracked one is ignored, so a secondary
                    // network dropping does not clear the uplink.
                    if (defaultNetwork == network) {
                        defaultNetwork = null
                        scheduleNotify(null)
                    }
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    // Capability updates re-run notifyListener, which re-sends the interface index
                    // even when the name has not changed.
                    if (network == defaultNetwork) {
                        scheduleNotify(network)
                    }
                }
            }
            networkCallback = callback
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build()
            // S and later track the best match for the request, P and later file a network
            // request, and older releases follow the system default network; all three deliver to
            // the same callback on the main looper.
            val sdk = Build.VERSION.SDK_INT
            try {
                when {
                    sdk >= Build.VERSION_CODES.S ->
                        cm.registerBestMatchingNetworkCallback(request, callback, handler)
                    sdk >= Build.VERSION_CODES.P ->
                        cm.requestNetwork(request, callback, handler)
                    else ->
                        cm.registerDefaultNetworkCallback(callback, handler)
                }
            } catch (e: Exception) {
                // A failed registration is only logged: registered still becomes true, and the
                // monitor relies on the activeNetwork seed below.
                OffLog.w(TAG, "register callback: ${e.message}")
            }
            // Seeds the tracked network at once, because callbacks arrive later on the main
            // looper; the first onAvailable may overwrite it.
            defaultNetwork = cm.activeNetwork
            registered = true
            // region agent log
            NetHandoffDebugLog.log(
                applicationContext,
                "H3",
                "VpnDefaultNetworkMonitor.start",
                "monitor_registered",
                mapOf(
                    "hasActive" to (defaultNetwork != null).toString(),
                    "lastIface" to lastNotifiedIface.take(24),
                ),
            )
            // endregion
            scheduleNotify(defaultNetwork)
        }
    }

    fun stop(app: Context) {
        val applicationContext = app.applicationContext
        synchronized(this) {
            // Even when not registered, the listener and context are cleared, so later
            // scheduleNotify calls are dropped.
            if (!registered) {
                listenerRef.set(null)
                appContext.set(null)
                return
            }
            val cm = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            networkCallback?.let {
                // Unregister failures are swallowed so the state below is still reset.
                runCatching { cm.unregisterNetworkCallback(it) }
            }
            networkCallback = null
            defaultNetwork = null
            lastNotifiedIface = ""
            pendingOutageRecovery = false
            registered = false
            listenerRef.set(null)
            appContext.set(null)
        }
    }

    /**
     * Выбор сети не под VPN.
     * Вызывать с фонового потока (не с main) — внутри может быть короткий [Thread.sleep].
     */
    private fun notifyListener(context: Context, network: Network?) {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A given network is used as is; with null, the first network that has INTERNET and no VPN
        // transport is taken, in the order allNetworks returns them.
        val underlying = network ?: cm.allNetworks.firstOrNull { candidate ->
            val caps = cm.getNetworkCapabilities(candidate) ?: return@firstOrNull false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
        // No uplink: the listener gets an empty name with index -1.
        if (underlying == null) {
            val prev = lastNotifiedIface
            lastNotifiedIface = ""
            listenerRef.get()?.updateDefaultInterface("", -1, false, false)
            OffLog.i(TAG, "H70 updateDefaultInterface (none) no physical uplink after fallback")
            // region agent log
            NetHandoffDebugLog.log(
                context,
                "H1",
                "VpnDefaultNetworkMonitor.notifyListener",
                "uplink_iface_changed",
                mapOf(
                    "prev" to prev.take(24),
                    "new" to "",
                    "transport" to "none",
                    "lisNull" to (uplinkChangeListener == null).toString(),
                ),
                "wifi-handoff",
            )
            // endregion
            if (prev.isNotEmpty()) {
                // Only the first outage after a reported interface fires onChanged and arms
                // recovery; a second empty result finds prev already empty and stays silent.
                pendingOutageRecovery = true
                runCatching { uplinkChangeListener?.onChanged(prev, "", "none") }
            }
            return
        }
        // Without link properties or an interface name, this returns without notifying anyone and
        // leaves lastNotifiedIface unchanged.
        val lp = cm.getLinkProperties(underlying) ?: return
        val iface = lp.interfaceName ?: return
        val caps = cm.getNetworkCapabilities(underlying)
        // Checked in this order, so a network with both Wi-Fi and cellular transports is labelled
        // wifi.
        val transport = when {
            caps == null -> "unknown"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
        val prev = lastNotifiedIface
        val changed = prev != iface
        if (changed) {
            lastNotifiedIface = iface
            // Example: start reports wlan0 with prev empty and nothing pending, so onChanged is
            // skipped. Losing it fires onChanged("wlan0", "", "none") and arms recovery. A later
            // rmnet0 has prev empty but recovery pending, so onChanged("", "rmnet0", "cellular")
            // fires and the flag clears.
            val outageRecovery = prev.isEmpty() && pendingOutageRecovery
            if (outageRecovery) {
                pendingOutageRecovery = false
            }
            // region agent log
            NetHandoffDebugLog.log(
                context,
                "H1",
                "VpnDefaultNetworkMonitor.notifyListener",
                "uplink_iface_changed",
                mapOf(
                    "prev" to prev.take(24),
                    "new" to iface.take(24),
                    "transport" to transport,
                    "lisNull" to (uplinkChangeListener == null).toString(),
                    "recover" to outageRecovery.toString(),
                ),
                "wifi-handoff",
            )
            // endregion
            if (prev.isNotEmpty() || outageRecovery) {
                // Listener exceptions are swallowed so the interface update below still runs.
                runCatching { uplinkChangeListener?.onChanged(prev, iface, transport) }
            } else {
                // region agent log
                NetHandoffDebugLog.log(
                    context,
                    "H1",
                    "VpnDefaultNetworkMonitor.notifyListener",
                    "uplink_first_iface_skip_h72",
                    mapOf(
                        "new" to iface.take(24),
                        "transport" to transport,
                        "lisNull" to (uplinkChangeListener == null).toString(),
                    ),
                    "ve1016",
                )
                // endregion
            }
        }
        // Runs on every call, not only when the name changes, so the listener can receive the same
        // interface repeatedly. Up to 10 tries, 100 ms apart, can block this executor for about
        // one second, which delays the notifications queued behind it.
        for (attempt in 0 until 10) {
            try {
                // getByName returns null for an unknown name, and reading index on null throws;
                // that lands in the catch like any other failure, including one thrown by the
                // listener call.
                val index = NetworkInterface.getByName(iface).index
                listenerRef.get()?.updateDefaultInterface(iface, index, false, false)
                OffLog.i(TAG, "H70 updateDefaultInterface iface=$iface index=$index")
                return
            } catch (e: Exception) {
                Thread.sleep(100)
            }
        }
        // After the last try this only logs; lastNotifiedIface already holds the new name, so a
        // later call with the same name will not fire onChanged again.
        OffLog.w(TAG, "H70 updateDefaultInterface failed iface=$iface after retries")
        // region agent log
        NetHandoffDebugLog.log(
            context,
            "H3",
            "VpnDefaultNetworkMonitor.notifyListener",
            "update_default_iface_failed",
            mapOf("iface" to iface.take(24), "transport" to transport),
        )
        // endregion
    }
}
