// Stand-in for the host platform: the host's product name and version.
package z9.presentation;

public class SoftwareVersion {
	public static final String PRODUCT = "Z9 Host";
	public static final String VERSION = "1.0.0";
}
