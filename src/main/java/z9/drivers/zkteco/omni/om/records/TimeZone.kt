/*
 * Models a time zone row and packs minute ranges into the device's interval integers.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * A device time zone (`timezone` row). Each day holds its intervals, each encoded by [interval].
 * [weekdays] has 7 entries, Sunday first; [holidayTypes] entry i holds the intervals of holiday
 * type i + 1.
 */
data class TimeZone(
    val timezoneId: Int,
    val weekdays: List<List<Int>>,
    val holidayTypes: List<List<Int>>
) {
    companion object {
        /**
         * Encodes [startMinute] to [stopMinute] (minutes since midnight, stop exclusive) as
         * hhmm * 10000 + hhmm, e.g. 480 to 1050 gives 8001730 and 0 to 1440 gives 2400.
         */
        fun interval(startMinute: Int, stopMinute: Int): Int =
            hhmm(startMinute) * 10000 + hhmm(stopMinute)

        /**
         * Turns minutes into hhmm as a number, e.g. 1050 gives 17 * 100 + 30 = 1730 and 1440 gives
         * 2400. A midnight start gives 0, so 0 to 1440 encodes as just 2400.
         */
        private fun hhmm(minute: Int) = minute / 60 * 100 + minute % 60
    }
}

/** Deletes the time zone in slot [timezoneId]. */
data class TimeZoneDelete(val timezoneId: Int)
