/*
 * Assigns device slots to host object unids and round-trips them through remote tags;
 * TimezoneSlotMap applies this to schedules in slots 2 to 50. The only shared state is one
 * unid-to-slot map. assignNextSlot hands out the lowest free slot, assignSlot records a slot read
 * back from the device and takes it from any other unid, and remove frees a slot. A subclass
 * supplies only the tag prefix, the range and the exception for a full range.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * The device time zone slot of each sched, by sched unid. Slot [NO_SCHEDULE_SLOT] is the zone of
 * credentials without a schedule and is never handed out.
 */
class TimezoneSlotMap(@Suppress("UNUSED_PARAMETER") logPrefix: String)
    : UnidSlotMap("TZ", FIRST_SLOT, MAX_SLOT) {

    override fun slotsUsedUp(unid: Int, slots: IntRange) =
        MaxTimezoneSlotException("no free time zone slot for sched $unid: slots $slots are all in use")

    fun removeSchedule(schedUnid: Int) = remove(schedUnid)

    companion object {
        private const val serialVersionUID = 1L

        /** The zone of credentials without a schedule (always open). */
        const val NO_SCHEDULE_SLOT = 1
        // Slot 1 is reserved, so handing out starts at 2 and 49 schedules fit before
        // MaxTimezoneSlotException.
        const val FIRST_SLOT = NO_SCHEDULE_SLOT + 1
        /** The device holds time zones 1 to 50. */
        const val MAX_SLOT = 50
    }
}

/**
 * A device slot per host object unid, handed out from [firstSlot] to [lastSlot]. The remote tag
 * of slot 5 is "<tagPrefix>:5"; [parseRemoteTag] reads back exactly what [createRemoteTag] writes
 * and gives null for anything else.
 */
abstract class UnidSlotMap(private val tagPrefix: String, private val firstSlot: Int, private val lastSlot: Int) : Serializable {

    private val slotsByUnid = HashMap<Int, Int>()

    /** The exception [assignNextSlot] throws when every slot is in use. */
    protected abstract fun slotsUsedUp(unid: Int, slots: IntRange): Exception

    fun getSlot(unid: Int): Int? = slotsByUnid[unid]

    /** Records a slot read back from a remote tag; another unid holding that slot loses it. */
    fun assignSlot(slot: Int, unid: Int) {
        // Keeps slots unique: this drops the one entry that already holds slot, and the put then
        // replaces whatever slot unid had before.
        slotsByUnid.values.remove(slot)
        slotsByUnid[unid] = slot
    }

    /** The slot of [unid], claiming the lowest free one when it has none. */
    fun assignNextSlot(unid: Int): Int {
        slotsByUnid[unid]?.let { return it }
        val slots = firstSlot..lastSlot
        // A linear scan of the range against the taken slots, e.g. with 2 and 3 taken the next
        // unid gets 4; a freed slot is reused before higher ones.
        val slot = slots.firstOrNull { it !in slotsByUnid.values } ?: throw slotsUsedUp(unid, slots)
        slotsByUnid[unid] = slot
        return slot
    }

    protected fun remove(unid: Int) {
        slotsByUnid.remove(unid)
    }

    fun createRemoteTag(slot: Int): String = "$tagPrefix:$slot"

    fun parseRemoteTag(tag: String?): Int? {
        if (tag == null || !tag.startsWith("$tagPrefix:")) return null
        val slot = tag.substring(tagPrefix.length + 1).toIntOrNull() ?: return null
        // The round-trip check rejects forms toIntOrNull accepts but createRemoteTag never writes,
        // such as "TZ:+5" or "TZ:05"; slots outside the range also give null.
        return slot.takeIf { it in firstSlot..lastSlot && createRemoteTag(it) == tag }
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
