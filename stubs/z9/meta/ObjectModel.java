// Stand-in for the host platform: object-model helpers.
package z9.meta;

import org.hibernate.proxy.HibernateProxy;

public class ObjectModel {
	/** ISO 8601 date-time pattern for Joda's DateTime.toString(String). */
	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

	/** Casts o to clazz, first replacing a Hibernate proxy by the object it stands for. */
	public static <T> T proxySafeCast(Object o, Class<T> clazz) {
		if (o instanceof HibernateProxy) {
			o = ((HibernateProxy) o).getHibernateLazyInitializer().getImplementation();
		}
		return clazz.cast(o);
	}
}
