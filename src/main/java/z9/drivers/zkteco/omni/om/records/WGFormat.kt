package z9.drivers.zkteco.omni.om.records

/**
 * A Wiegand card format in slot [id] (`wgformat` row). [format] has one character per bit, in
 * transmission order: 'e' even parity, 'o' odd parity, 'f' facility code, 'c' card number, 'x'
 * ignored.
 */
data class WGFormat(
    val id: Int,
    val name: String,
    val format: String
)

/** Deletes the Wiegand format in slot [id]. */
data class WGFormatDelete(val id: Int)
