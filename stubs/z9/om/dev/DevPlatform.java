// Stand-in for the host platform: device platforms.
package z9.om.dev;

public enum DevPlatform {
	ZK_OMNI
}
