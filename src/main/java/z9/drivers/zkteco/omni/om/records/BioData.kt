package z9.drivers.zkteco.omni.om.records

/** A biometric template row (`biodata`) as the device uploads it; [tmp] is base64. */
data class BioData(
    val pin: Int? = null,
    val no: Int? = null,
    val index: Int? = null,
    val valid: Int? = null,
    val duress: Int? = null,
    val type: Int? = null,
    val majorVer: Int? = null,
    val minorVer: Int? = null,
    val format: Int? = null,
    val tmp: String? = null
)

/** A biometric template to send; fields as in [BioData]. */
data class BioDataApiUpdate(
    val pin: Int,
    val no: Int,
    val index: Int,
    val valid: Int,
    val duress: Int,
    val type: Int,
    val majorVer: Int,
    val minorVer: Int,
    val format: Int,
    val tmp: String
)

/** Deletes the templates of [type] of [pin], or every template of it when null. */
data class BioDataDelete(
    val pin: Int,
    val type: Int?
)
