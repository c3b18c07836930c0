package z9.drivers.zkteco.omni

import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

/**
 * ZK Omni date format encoder/decoder for attendance start/end times.
 *
 * Three date modes are supported:
 * - DISABLED: always returns "0", filter disabled
 * - FORMAT_0: yyyymmdd integer format, day-precision only
 * - FORMAT_1: seconds on a fixed partition scale from 2000-01-01, second precision
 *
 * Calendar fields are read with GregorianCalendar; the Format 1 mapping itself is pure integer arithmetic.
 */
object ZkOmniDateFormat {

    /**
     * Configuration for date format encoding/decoding.
     */
    enum class DateFormatOption {
        /** Filter disabled — always return "0" */
        DISABLED,
        /** Format 0: yyyymmdd integer (day precision only) */
        FORMAT_0_YYYYMMDD,
        /** Format 1: partitioned seconds since 2000-01-01 (second precision) */
        FORMAT_1_SECONDS
    }

    /**
     * Seconds in a single day (86400 = 24*60*60).
     */
    private const val SECONDS_PER_DAY = 86400

    /**
     * Days per month normalization (partition algorithm uses 31 days/month slots).
     */
    private const val DAYS_PER_MONTH = 31

    /**
     * Months per year (12 in standard Gregorian calendar).
     */
    private const val MONTHS_PER_YEAR = 12

    /**
     * Days per year slot = DAYS_PER_MONTH * MONTHS_PER_YEAR = 31 * 12 = 372.
     * Used as the year multiplier in the deterministic partition algorithm.
     */
    private const val DAYS_PER_YEAR = DAYS_PER_MONTH * MONTHS_PER_YEAR

    /**
     * Base year for the partition algorithm. Years >= 2000 are mapped relative to 2000.
     */
    private const val BASE_YEAR = 2000

    /**
     * Largest Format 1 value that is sent as-is; larger values do not fit a signed 32-bit integer.
     */
    private const val MAX_FORMAT_1_SECONDS = 2147483647L

    /**
     * Decoded date fields from a Format 1 value.
     *
     * @property year The decoded year (>= 2000)
     * @property mon The decoded month (1-12)
     * @property day The decoded day (1-31)
     * @property hour The decoded hour (0-23)
     * @property min The decoded minute (0-59)
     * @property sec The decoded second (0-59)
     */
    data class DecodedFields(
        val year: Int,
        val mon: Int,
        val day: Int,
        val hour: Int,
        val min: Int,
        val sec: Int
    )

    // ----- Format 0: yyyymmdd -----

    /**
     * Encode a Date to Format 0 string (yyyymmdd).
     *
     * @param date The date to encode, or null
     * @param timeZone The time zone for extracting year/month/day
     * @return Formatted string in yyyymmdd format, or "0" if date is null
     */
    fun encodeFormat0(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"
        val cal = GregorianCalendar(timeZone)
        cal.time = date
        val year = cal.get(Calendar.YEAR)
        /**
         * Calendar.MONTH is zero-based. For 2024-03-05 this produces "20240305", with the year
         * zero-padded to four digits.
         */
        val month = cal.get(Calendar.MONTH) + 1
        val day = cal.get(Calendar.DAY_OF_MONTH)
        return String.format("%04d%02d%02d", year, month, day)
    }

    // ----- Format 1: partitioned seconds -----

    /**
     * Encode fields using the deterministic partition algorithm (no calendar library).
     *
     * The algorithm maps a calendar date/time to a unique non-negative integer by
     * partitioning days across a linear axis: each year gets a fixed 372-day slot
     * (12 months x 31 days), then seconds-within-day give precise time.
     *
     * Example mappings:
     * - 2000-01-01 00:00:00 → 0
     * - 2000-01-01 00:00:01 → 1
     * - 2000-01-01 01:00:00 → 3600
     * - 2001-01-01 00:00:00 → 32140800
     *
     * @param year The year (>= 2000)
     * @param mon The month (1-12)
     * @param day The day (1-31)
     * @param hour The hour (0-23)
     * @param min The minute (0-59)
     * @param sec The second (0-59)
     * @return The encoded Long value
     * @throws IllegalArgumentException if any field is out of valid range
     */
    fun encodeFormat1Fields(
        year: Int, mon: Int, day: Int,
        hour: Int = 0, min: Int = 0, sec: Int = 0
    ): Long {
        // Every month gets 31 day slots whatever its real length, so days such as February 30 are
        // accepted and the value space has gaps. The result stays unique and is reversed by
        // decodeFormat1Fields.
        require(year >= BASE_YEAR) { "Year must be >= $BASE_YEAR, got $year" }
        require(mon in 1..MONTHS_PER_YEAR) { "Month must be 1-$MONTHS_PER_YEAR, got $mon" }
        require(day in 1..DAYS_PER_MONTH) { "Day must be 1-$DAYS_PER_MONTH, got $day" }
        require(hour in 0..23) { "Hour must be 0-23, got $hour" }
        require(min in 0..59) { "Minute must be 0-59, got $min" }
        require(sec in 0..59) { "Second must be 0-59, got $sec" }

        // Deterministic partition: maps (year, month, day) to a unique day index
        val pseudoDays = (year - BASE_YEAR) * DAYS_PER_YEAR +
                         (mon - 1) * DAYS_PER_MONTH +
                         (day - 1)

        // Scale to seconds and add time-of-day
        return pseudoDays.toLong() * SECONDS_PER_DAY +
               (hour * 60 + min).toLong() * 60 + sec
    }

    /**
     * Encode a Date to Format 1 string (partitioned seconds since 2000-01-01).
     *
     * @param date The date to encode, or null
     * @param timeZone The time zone for extracting year/month/day/hour/min/sec
     * @return The encoded seconds as a string, or "0" if date is null, before 2000, or too large
     */
    fun encodeFormat1(date: Date?, timeZone: TimeZone): String {
        if (date == null) return "0"
        val tt = format1Seconds(date, timeZone) ?: return "0"
        // Values past the signed 32-bit limit are not sent. They become "0", the same string used
        // for a disabled filter.
        if (tt > MAX_FORMAT_1_SECONDS) return "0"
        return tt.toString()
    }

    /**
     * The Format 1 seconds (as computed by [encodeFormat1Fields]) for [date], or null when the date is
     * before the year 2000 or not in the AD era. The value is not clamped to [MAX_FORMAT_1_SECONDS].
     */
    private fun format1Seconds(date: Date, timeZone: TimeZone): Long? {
        val cal = GregorianCalendar(timeZone)
        cal.time = date

        val year = cal.get(Calendar.YEAR)
        // Calendar.YEAR is the year within the era, so a BC date can report a year above 2000. The
        // ERA check keeps such dates out.
        if (cal.get(Calendar.ERA) != GregorianCalendar.AD || year < BASE_YEAR) {
            return null
        }

        // Calendar fields always fall within the ranges encodeFormat1Fields checks (HOUR_OF_DAY
        // 0-23, SECOND 0-59), so its require calls do not throw here.
        return encodeFormat1Fields(
            year,
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH),
            cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE),
            cal.get(Calendar.SECOND)
        )
    }

    // ----- Format 0: yyyymmdd → Date -----

    /**
     * Decode a Format 0 string (yyyymmdd) back to a Date.
     *
     * @param encoded The encoded string (yyyymmdd format)
     * @param timeZone The time zone for the resulting Date
     * @return The decoded Date, or null if the input is "0" or invalid
     */
    fun decodeFormat0(encoded: String, timeZone: TimeZone): java.util.Date? {
        if (encoded == "0" || encoded.isBlank()) return null
        // Any text that is not exactly eight characters is rejected. Non-digits in the slices
        // throw NumberFormatException, which is caught below and returned as null.
        if (encoded.length != 8) return null

        return try {
            val year = encoded.substring(0, 4).toInt()
            val month = encoded.substring(4, 6).toInt()
            val day = encoded.substring(6, 8).toInt()

            // Lenient handling applies here too: "20240231" yields 2024-03-02 rather than null.
            // The time of day is midnight in timeZone.
            GregorianCalendar(timeZone).apply {
                set(year, month - 1, day, 0, 0, 0)
                set(Calendar.MILLISECOND, 0)
            }.time
        } catch (e: Exception) {
            null
        }
    }

    // ----- Format 1: partitioned seconds → Date -----

    /**
     * Decode a Format 1 value back to its individual date/time fields.
     *
     * @param tt The encoded value to decode
     * @return DecodedFields with year, mon, day, hour, min, sec
     */
    fun decodeFormat1Fields(tt: Long): DecodedFields {
        var remaining = tt

        val sec = (remaining % 60).toInt()
        remaining /= 60
        val min = (remaining % 60).toInt()
        remaining /= 60
        val hour = (remaining % 24).toInt()
        remaining /= 24
        // Decoding mirrors the encoder's mixed radix of 60, 60, 24, 31 and 12. For example,
        // 32140800 gives 2001-01-01 00:00:00, and 2678400 (31 * 86400) gives 2000-02-01 00:00:00.
        val day = (remaining % DAYS_PER_MONTH).toInt() + 1
        remaining /= DAYS_PER_MONTH
        val mon = (remaining % MONTHS_PER_YEAR).toInt() + 1
        remaining /= MONTHS_PER_YEAR
        val year = remaining.toInt() + BASE_YEAR

        return DecodedFields(
            year = year, mon = mon, day = day,
            hour = hour, min = min, sec = sec
        )
    }

    /**
     * Decode a Format 1 string (partitioned seconds since 2000-01-01) back to a Date.
     *
     * @param encoded The encoded string
     * @param timeZone The time zone for the resulting Date
     * @return The decoded Date, or null if the input is "0" or invalid
     */
    fun decodeFormat1(encoded: String, timeZone: TimeZone): java.util.Date? {
        // Zero is reserved for "no date", so the encoding of 2000-01-01 00:00:00 decodes to null
        // rather than to a Date.
        if (encoded == "0" || encoded.isBlank()) return null

        return try {
            val fields = decodeFormat1Fields(encoded.toLong())
            // The default GregorianCalendar is lenient, so a slot date such as 2023-02-31 rolls
            // over to 2023-03-03 instead of failing.
            GregorianCalendar(timeZone).apply {
                set(fields.year, fields.mon - 1, fields.day, fields.hour, fields.min, fields.sec)
                set(Calendar.MILLISECOND, 0)
            }.time
        } catch (e: Exception) {
            null
        }
    }

    // ----- Unified encode with config -----

    /**
     * Encode a Date using the configured date format option.
     *
     * For generic use (startTime or endTime when no separate filtering is needed):
     * - DISABLED: always returns "0"
     * - FORMAT_0: delegates to [encodeFormat0]
     * - FORMAT_1: delegates to [encodeFormat1]
     *
     * For range filtering, use [encodeStartTime] and [encodeEndTime] instead,
     * which provide distinct start/end encoding with special boundary handling.
     *
     * @param date The date to encode, or null
     * @param option The date format option to use
     * @param timeZone The time zone for date field extraction
     * @return Formatted string based on the selected option
     */
    fun encode(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        // The when is exhaustive over the enum, so a new option will not compile until it gets a
        // branch here.
        return when (option) {
            DateFormatOption.DISABLED -> "0"
            DateFormatOption.FORMAT_0_YYYYMMDD -> encodeFormat0(date, timeZone)
            DateFormatOption.FORMAT_1_SECONDS -> encodeFormat1(date, timeZone)
        }
    }

    // ----- Start/End time encoding for attendance filtering -----

    /**
     * Encode a start time for attendance-record query filtering.
     *
     * Differs from [encodeFormat1] in boundary handling:
     * - Date before 2000-01-01: "0"
     * - Value above [MAX_FORMAT_1_SECONDS]: clamps to "2147483647"
     *
     * Non-Format-1 modes and null dates delegate to [encode].
     *
     * @param date The start date to encode, or null
     * @param option The date format option to use
     * @param timeZone The time zone for date field extraction
     * @return Formatted string for the start time boundary
     */
    fun encodeStartTime(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        // Only Format 1 has special boundaries; Format 0 encodes start and end dates the same way.
        if (option != DateFormatOption.FORMAT_1_SECONDS || date == null) {
            return encode(date, option, timeZone)
        }
        val tt = format1Seconds(date, timeZone) ?: return "0"
        // A start past the representable range is clamped rather than zeroed, because "0" would
        // drop the lower bound entirely. The limit falls at 2066-10-25 03:14:07: 66 year slots of
        // 32140800 s, plus 303 days and 11647 s.
        return minOf(tt, MAX_FORMAT_1_SECONDS).toString()
    }

    /**
     * Encode an end time for attendance-record query filtering.
     *
     * Differs from [encodeStartTime] in boundary handling:
     * - Date before 2000-01-01, or encoding to 0 or less: "1", so the value is never "0"
     * - Value above [MAX_FORMAT_1_SECONDS]: "0"
     *
     * Non-Format-1 modes and null dates delegate to [encode].
     *
     * @param date The end date to encode, or null
     * @param option The date format option to use
     * @param timeZone The time zone for date field extraction
     * @return Formatted string for the end time boundary
     */
    fun encodeEndTime(date: Date?, option: DateFormatOption, timeZone: TimeZone): String {
        if (option != DateFormatOption.FORMAT_1_SECONDS || date == null) {
            return encode(date, option, timeZone)
        }
        val tt = format1Seconds(date, timeZone) ?: return "1" // pre-2000 → "1" (see KDoc)
        return when {
            // Only an exact 2000-01-01 00:00:00 reaches this branch, since Format 1 values are
            // never negative. Sending "0" would turn the upper bound off, so the smallest nonzero
            // bound is used instead.
            tt <= 0 -> "1"
            tt > MAX_FORMAT_1_SECONDS -> "0"   // Too large for the device: no upper bound.
            else -> tt.toString()
        }
    }
}
