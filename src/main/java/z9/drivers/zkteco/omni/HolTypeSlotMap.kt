/*
 * Hands the device's holiday type slots to host HolTypes through the shared unid slot map. When
 * all three are taken it raises its own exception type.
 */
package z9.drivers.zkteco.omni

/** The device holiday type of each HolType, by HolType unid. */
class HolTypeSlotMap(@Suppress("UNUSED_PARAMETER") logPrefix: String)
    : UnidSlotMap("HT", FIRST_SLOT, MAX_SLOT) {

    /**
     * Only builds the exception; the caller decides when to throw it.
     */
    override fun slotsUsedUp(unid: Int, slots: IntRange) =
        MaxHolTypeSlotException("no free holiday type slot for holType $unid: slots $slots are all in use")

    fun removeHolType(holTypeUnid: Int) = remove(holTypeUnid)

    companion object {
        private const val serialVersionUID = 1L

        /** The device knows holiday types 1 to 3. */
        const val FIRST_SLOT = 1
        const val MAX_SLOT = 3
    }
}
