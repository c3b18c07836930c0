// Stand-in for the host platform: communication state of a device.
package z9.om.dev.state;

public enum CommState {
	ONLINE,
	OFFLINE
}
