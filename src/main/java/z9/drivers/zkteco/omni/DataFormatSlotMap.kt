/*
 * Hands Wiegand format slots 1 to 5 to binary data formats through the shared unid slot map. When
 * all five are taken it raises its own exception type.
 */
package z9.drivers.zkteco.omni

/** The device Wiegand format slot of each binary DataFormat, by format unid. */
class DataFormatSlotMap(@Suppress("UNUSED_PARAMETER") logPrefix: String)
    : UnidSlotMap("WG", FIRST_SLOT, MAX_SLOT) {

    /**
     * Builds the exception rather than throwing it here, leaving the throw to the caller.
     */
    override fun slotsUsedUp(unid: Int, slots: IntRange) =
        MaxDataFormatSlotException("no free Wiegand format slot for data format $unid: slots $slots are all in use")

    fun removeFormat(formatUnid: Int) = remove(formatUnid)

    companion object {
        private const val serialVersionUID = 1L

        const val FIRST_SLOT = 1
        const val MAX_SLOT = 5
    }
}
