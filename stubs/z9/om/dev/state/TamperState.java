// Stand-in for the host platform: tamper state of a device aspect.
package z9.om.dev.state;

public enum TamperState {
	NORMAL,
	TAMPER
}
