// Stand-in for the host platform: aspects of a device's state.
package z9.om.dev.state;

public enum DevAspect {
	SOFTWARE_VERSION,
	SERIAL_NUMBER,
	LAST_COMM,
	DOOR_FORCED,
	DOOR_HELD,
	DOOR_OPEN,
	DOOR_UNLOCKED,
	SECONDARY_TAMPER,
	EXTERNAL_0
}
