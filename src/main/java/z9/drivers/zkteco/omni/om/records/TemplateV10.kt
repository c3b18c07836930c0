/*
 * Models fingerprint template rows and the device's encoding of finger ids, which marks duress
 * fingers with one flag bit.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * A fingerprint template row (`templatev10`) as the device uploads it. The device numbers fingers
 * 0-9 and adds [DURESS_FINGER_FLAG] to the finger id of a duress finger.
 */
data class TemplateV10(
    val pin: Int? = null,
    val fingerId: Int? = null,
    val valid: Int? = null,
    val size: Int? = null,
    val template: String? = null
) {
    /** The finger (0-9) without the duress flag; null when there is no finger id. */
    val actualFingerId: Int?
        get() = fingerId?.and(DURESS_FINGER_FLAG.inv())

    /**
     * True only when the flag bit is set: 19 is duress, 3 is not.
     */
    val isDuress: Boolean
        get() = fingerId != null && (fingerId and DURESS_FINGER_FLAG) != 0

    companion object {
        /**
         * Sits above the 0-9 finger range, so setting and clearing it leaves the finger intact: 3
         * with the flag is 19, and 19 with the flag cleared is 3.
         */
        const val DURESS_FINGER_FLAG = 16
    }
}

/**
 * A fingerprint template to send. [fingerId] is device-encoded (duress fingers carry
 * [TemplateV10.DURESS_FINGER_FLAG]); [valid] 1 enables, 0 disables; [size] is the length of
 * [template] (base64).
 */
data class TemplateV10ApiUpdate(
    val pin: Int,
    val fingerId: Int,
    val valid: Int,
    val size: Int,
    val template: String
)

/** Deletes finger [fingerId] (device-encoded) of [pin], or every finger of it when null. */
data class TemplateV10Delete(
    val pin: Int,
    val fingerId: Int?
)
