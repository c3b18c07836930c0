// Stand-in for the host platform: byte helpers.
package z9.util;

import java.util.HexFormat;

public class Bytes {
	/** Decodes hex digits (two per byte, either case); throws IllegalArgumentException on bad input. */
	public static byte[] fromHexString(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
