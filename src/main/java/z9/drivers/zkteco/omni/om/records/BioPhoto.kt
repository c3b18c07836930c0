package z9.drivers.zkteco.omni.om.records

/** A biometric photo row (`biophoto`) as the device uploads it; [content] is base64. */
data class BioPhoto(
    val pin: Int? = null,
    val fileName: String? = null,
    val type: Int? = null,
    val index: Int? = null,
    val size: Int? = null,
    val content: String? = null
)

/** A biometric photo to send: [type] as in [BioPhoto.type], [size] the length of [content] (base64). */
data class BioPhotoApiUpdate(
    val pin: Int,
    val type: Int,
    val size: Int,
    val content: String
)

/** Deletes the photo of [type] of [pin], or every photo of it when null. */
data class BioPhotoDelete(
    val pin: Int,
    val type: Int?
)
