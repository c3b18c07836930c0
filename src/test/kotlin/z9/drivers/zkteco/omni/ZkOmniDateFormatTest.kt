/*
 * Checks the two date encodings and their bounds. Format 0 is yyyyMMdd text, with "0" for no date.
 * Format 1 counts seconds with every month a 31-day slot and only years 2000 to 2069 in range.
 * Start and end bounds treat out-of-range dates differently.
 */
package z9.drivers.zkteco.omni

import java.util.GregorianCalendar
import java.util.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import z9.drivers.zkteco.omni.ZkOmniDateFormat.DateFormatOption

class ZkOmniDateFormatTest {

    private val utc = TimeZone.getTimeZone("UTC")

    /**
     * clear() zeroes the milliseconds so the dates compare equal, and m - 1 turns the 1-based
     * month into Calendar's 0-based one.
     */
    private fun date(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0, s: Int = 0) =
        GregorianCalendar(utc).apply { clear(); set(y, m - 1, d, h, min, s) }.time

    @Test
    fun format0EncodesAndDecodesTheDay() {
        // The time of day is dropped: 23:59 still gives 20240305.
        assertEquals("20240305", ZkOmniDateFormat.encode(date(2024, 3, 5, 23, 59), DateFormatOption.FORMAT_0_YYYYMMDD, utc))
        assertEquals(date(2024, 3, 5), ZkOmniDateFormat.decodeFormat0("20240305", utc))
        // Seven digits do not form a date and give null, as does the no-date text "0".
        assertNull(ZkOmniDateFormat.decodeFormat0("2024035", utc))
        assertNull(ZkOmniDateFormat.decodeFormat0("0", utc))
        assertEquals("0", ZkOmniDateFormat.encode(null, DateFormatOption.FORMAT_0_YYYYMMDD, utc))
    }

    @Test
    fun format1UsesThirtyOneDaySlotsAndRoundTrips() {
        // A year is 12 slots of 31 days: 372 × 86400 = 32140800 seconds, so 2001-01-01 comes one
        // such year after 2000-01-01.
        assertEquals(32140800L, ZkOmniDateFormat.encodeFormat1Fields(2001, 1, 1))
        // February 2000 starts after one 31-day slot, however long January really is.
        assertEquals(31L * 86400, ZkOmniDateFormat.encodeFormat1Fields(2000, 2, 1))
        val d = date(2023, 7, 14, 12, 34, 56)
        val encoded = ZkOmniDateFormat.encode(d, DateFormatOption.FORMAT_1_SECONDS, utc)
        assertEquals(d, ZkOmniDateFormat.decodeFormat1(encoded, utc))
        // The encoding is in the given zone's wall time.
        assertEquals(encoded, ZkOmniDateFormat.encodeFormat1(date(2023, 7, 14, 10, 34, 56), TimeZone.getTimeZone("GMT+02:00")))
        assertEquals("0", ZkOmniDateFormat.encodeFormat1(date(1999, 12, 31), utc))
        // Dates outside 2000 to 2069 encode as "0", the same text as no date.
        assertEquals("0", ZkOmniDateFormat.encodeFormat1(date(2070, 1, 1), utc))
        assertEquals("0", ZkOmniDateFormat.encode(d, DateFormatOption.DISABLED, utc))
    }

    @Test
    fun startAndEndBoundsDifferAtTheEdges() {
        val f1 = DateFormatOption.FORMAT_1_SECONDS
        // Before the range, a start bound gives 0 but an end bound gives "1", even for 2000-01-01,
        // which the slot rule would make 0.
        assertEquals("0", ZkOmniDateFormat.encodeStartTime(date(1999, 1, 1), f1, utc))
        assertEquals("1", ZkOmniDateFormat.encodeEndTime(date(1999, 1, 1), f1, utc))
        assertEquals("1", ZkOmniDateFormat.encodeEndTime(date(2000, 1, 1), f1, utc))
        // After the range, a start bound gives the largest Int, and an end bound gives "0".
        assertEquals("2147483647", ZkOmniDateFormat.encodeStartTime(date(2070, 1, 1), f1, utc))
        assertEquals("0", ZkOmniDateFormat.encodeEndTime(date(2070, 1, 1), f1, utc))
        assertEquals("20240305", ZkOmniDateFormat.encodeEndTime(date(2024, 3, 5), DateFormatOption.FORMAT_0_YYYYMMDD, utc))
    }
}
