// Stand-in for the host platform: activity state of a device aspect.
package z9.om.dev.state;

public enum ActivityState {
	ACTIVE,
	INACTIVE
}
