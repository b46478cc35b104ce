package cn.galritra.connect

/** A robot's announcement, one JSON object per UDP datagram. */
data class UDPBroadcastData(
    val serverId: String?,
    val commonInfo: CommonInfo?,
)

data class CommonInfo(
    val name: String?,
    val id: String?,
    val runStatus: Int,
    val interfaceVersion: String?,
    val status: Int,
)
