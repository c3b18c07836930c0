// Stand-in for the host platform: loggers named by a package and class name that obfuscation does not change.
package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnobfuscatedLoggerFactory {
	/** The logger named packageName.className (clazz may carry an obfuscated name). */
	public static Logger getLogger(Class<?> clazz, String packageName, String className) {
		return LogManager.getLogger(packageName + "." + className);
	}
}
