// Stand-in for the host platform: power state of a device.
package z9.om.dev.state;

public enum PowerState {
	PRIMARY_POWER,
	OFF_PRIMARY_POWER
}
