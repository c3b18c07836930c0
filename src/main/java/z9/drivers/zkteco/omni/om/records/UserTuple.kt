package z9.drivers.zkteco.omni.om.records

/**
 * One device user: sent as a `user` row plus a `userauthorize` row granting door 1 on
 * [timezoneId]. [startTime]/[endTime] are already encoded for the device (ZkOmniDateFormat).
 */
data class UserTuple(
    val pin: Int,
    val name: String?,
    val password: String?,
    /** Card number as the device stores it; null for a user without a card. */
    val cardNo: String?,
    /** Multi-card group of the user; 0 for none. */
    val group: Int,
    val timezoneId: Int,
    val startTime: String?,
    val endTime: String?,
    val privilege: Int = 0
)

/**
 * One card of a device user in multi-card mode (`mulcarduser` row). [cardNo] is lowercase hex.
 * [lossCardFlag] 1 marks the card lost; [cardType] 0 is the user's main card, 1 a secondary one.
 */
data class MulCardUser(
    val pin: Int,
    val cardNo: String,
    val lossCardFlag: Int,
    val cardType: Int,
    val startTime: String?,
    val endTime: String?,
    val timezoneId: Int?
)

/** What one credential adds in multi-card mode; either part may be absent. */
data class MulCardCredApiUpdate(
    val userTuple: UserTuple?,
    val mulCardUser: MulCardUser?
)
