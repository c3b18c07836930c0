// Stand-in for the host platform: null-safe helpers.
package z9.util;

import java.util.Objects;

public class NullSafe {
	/** True when both are null or a.equals(b). */
	public static boolean equals(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
