package z9.drivers.zkteco.omni.om.records

/** One holiday day (`holiday` row): [date] as yyyymmdd, [type] the holiday type slot. */
data class Holiday(
    val date: Int,
    val type: Int
) {
    /** "date:type", the form the driver's holiday remote tag is built from. */
    override fun toString() = "$date:$type"
}

/** Deletes every holiday row on [date] (yyyymmdd). */
data class HolidayDelete(val date: Int)
