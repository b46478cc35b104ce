package cn.galritra.connect

import cn.galritra.common.log.Logger
import cn.galritra.utils.GsonUtil
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The robots on the network, from their UDP announcements. From its first use it listens on
 * [UDP_PORT] and keeps the latest announcement of each sender IP; a robot not heard for
 * [EXPIRE_MS] leaves the list.
 */
object DeviceManager {
    private const val TAG = "DeviceManager"
    const val UDP_PORT = 9877
    private const val EXPIRE_MS = 3_000L
    private const val MAX_DATAGRAM = 8192

    private class Heard(val data: UDPBroadcastData, val time: Long)

    private val devices = ConcurrentHashMap<String, Heard>()

    init {
        thread(isDaemon = true, name = TAG) { listen() }
    }

    private fun listen() = try {
        DatagramSocket(null).use {
            it.reuseAddress = true
            it.broadcast = true
            it.bind(InetSocketAddress(UDP_PORT))
            val buffer = ByteArray(MAX_DATAGRAM)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                it.receive(packet)
                val text = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                val data = runCatching { GsonUtil.fromJson(text, UDPBroadcastData::class.java) }.getOrNull()
                if (data?.commonInfo == null) {
                    Logger.d(TAG, "Skipped a datagram from ${packet.address.hostAddress}")
                    continue
                }
                devices[packet.address.hostAddress] = Heard(data, System.currentTimeMillis())
            }
        }
    } catch (e: IOException) {
        Logger.e(TAG, "Cannot listen on UDP port $UDP_PORT", e)
    }

    /** The robots heard lately, as (IP, announcement) pairs. */
    fun getDeviceWithIPs(): List<Pair<String, UDPBroadcastData>> {
        val now = System.currentTimeMillis()
        devices.values.removeIf { now - it.time > EXPIRE_MS }
        return devices.map { (ip, heard) -> ip to heard.data }
    }
}
