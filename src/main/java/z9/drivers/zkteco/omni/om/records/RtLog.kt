package z9.drivers.zkteco.omni.om.records

/**
 * One real-time event record (`rtlog`) as the device uploads it. [time] is the device's local
 * time "yyyy-MM-dd HH:mm:ss"; [event] is an [EventCode] number; [cardNo] is the card number in hex.
 */
data class RtLog(
    val time: String? = null,
    val pin: Int? = null,
    val cardNo: String? = null,
    val siteCode: Int? = null,
    val linkId: Int? = null,
    val eventAddr: Int? = null,
    val event: Int,
    val inOutStatus: Int? = null,
    val verifyType: Int? = null,
    val index: Int? = null,
    val maskFlag: Int? = null,
    val temperature: String? = null,
    val convTemperature: String? = null
)
