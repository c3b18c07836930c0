// Stand-in for the host platform: battery state of a device.
package z9.om.dev.state;

public enum BatteryState {
	BATTERY_OK,
	BATTERY_FAIL
}
