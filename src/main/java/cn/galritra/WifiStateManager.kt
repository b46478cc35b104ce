/*
 * Turns system Wi-Fi broadcasts into calls on one listener and answers one-off queries about the
 * current connection. init registers a single receiver on the application context for three
 * actions. Each broadcast is dropped while no listener is set, so a listener set after init hears
 * only later changes. removeWifiStateReceiver undoes the registration and clears the listener,
 * after which init can register again. getWifiInfo reads the connection directly and does not need
 * the registration.
 */
package cn.galritra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import cn.galritra.common.utils.NetUtil

/**
 * Watches Wi-Fi on/off, connection and signal changes and hands them to [wifiStateReceiver].
 * The connection state is 1 when connected and 0 otherwise; the signal is a level from 0 to 4.
 */
object WifiStateManager {
    private const val SIGNAL_LEVELS = 5

    var wifiStateReceiver: WifiStateReceiver? = null

    /** The context the broadcast receiver is registered on; null while it is not registered. */
    private var registeredContext: Context? = null

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The listener is read on each broadcast, so it can be swapped or cleared without
            // registering again.
            val receiver = wifiStateReceiver ?: return
            when (intent.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION ->
                    when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                        // Enabling, disabling and unknown states reach no branch, so the listener
                        // hears only the settled on and off states.
                        WifiManager.WIFI_STATE_ENABLED -> receiver.openStateChange(true)
                        WifiManager.WIFI_STATE_DISABLED -> receiver.openStateChange(false)
                    }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    @Suppress("DEPRECATION")
                    val info = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO) ?: return
                    receiver.connectStateChange(if (info.isConnected) 1 else 0)
                }
                // A missing RSSI extra defaults to Int.MIN_VALUE, which the level calculation maps
                // to 0, the lowest level.
                WifiManager.RSSI_CHANGED_ACTION -> receiver.signalStrengthChange(
                    signalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, Int.MIN_VALUE))
                )
            }
        }
    }

    /** Registers the broadcast receiver once, however often it is called. */
    @Synchronized
    fun init(context: Context) {
        if (registeredContext != null) return
        // The receiver is registered on the application context, so it is not tied to the lifetime
        // of the caller's activity.
        val appContext = context.applicationContext
        val filter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            addAction(WifiManager.RSSI_CHANGED_ACTION)
        }
        appContext.registerReceiver(broadcastReceiver, filter)
        registeredContext = appContext
    }

    @Synchronized
    fun removeWifiStateReceiver() {
        // Before init, or after an earlier removal, the null check skips the unregister call, so
        // repeated calls don't throw.
        registeredContext?.unregisterReceiver(broadcastReceiver)
        registeredContext = null
        wifiStateReceiver = null
    }

    fun getWifiInfo(context: Context): WifiInfo {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val connection = wifiManager.connectionInfo
        return WifiInfo().apply {
            ssid = connection.ssid
            level = signalLevel(connection.rssi)
            ip = NetUtil.getWifiIpAddress(context)
        }
    }

    /**
     * With 5 levels, an RSSI of -50 or -60 gives 4 and -100 or below gives 0, which is the range
     * the page receives.
     */
    @Suppress("DEPRECATION")
    private fun signalLevel(rssi: Int) = WifiManager.calculateSignalLevel(rssi, SIGNAL_LEVELS)

    interface WifiStateReceiver {
        fun openStateChange(status: Boolean)

        fun connectStateChange(status: Int)

        fun signalStrengthChange(status: Int)
    }
}
