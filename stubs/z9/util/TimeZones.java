// Stand-in for the host platform: time-zone helpers.
package z9.util;

import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;

public class TimeZones {
	/**
	 * The zone schedules are evaluated in: the zone itself, or, when daylight saving time is ignored, a
	 * fixed zone at its standard offset. A null zone id means the default zone.
	 */
	public static DateTimeZone toSchedEvaluationTimeZone(String zoneId, boolean ignoreDst) {
		DateTimeZone zone = DateTimeZone.forID(zoneId);
		if (!ignoreDst || zone.isFixed()) return zone;
		return DateTimeZone.forOffsetMillis(zone.getStandardOffset(DateTimeUtils.currentTimeMillis()));
	}
}
