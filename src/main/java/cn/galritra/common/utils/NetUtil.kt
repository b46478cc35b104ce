package cn.galritra.common.utils

import android.content.Context
import android.net.wifi.WifiManager

object NetUtil {
    /** The Wi-Fi IPv4 address as dotted text; WifiInfo keeps it with the first octet lowest. */
    fun getWifiIpAddress(context: Context): String {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val ip = wifiManager.connectionInfo.ipAddress
        return (0 until 4).joinToString(".") { ((ip shr (it * 8)) and 0xff).toString() }
    }
}
