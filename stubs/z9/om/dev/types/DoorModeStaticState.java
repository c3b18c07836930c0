// Stand-in for the host platform: static state a door mode holds the door in (ACCESS_CONTROLLED: none).
package z9.om.dev.types;

public enum DoorModeStaticState {
	ACCESS_CONTROLLED,
	LOCKED,
	UNLOCKED
}
