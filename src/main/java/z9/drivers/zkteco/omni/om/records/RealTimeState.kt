package z9.drivers.zkteco.omni.om.records

/**
 * The door's real-time state (`rtstate`). [sensor], [relay] and [alarm] are hex strings; bit 0
 * of the first byte of [sensor]/[relay] is door 1 open / lock released.
 */
data class RealTimeState(
    val time: String? = null,
    val sensor: String? = null,
    val relay: String? = null,
    val alarm: String? = null,
    val door: String? = null
)
