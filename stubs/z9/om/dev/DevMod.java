// Stand-in for the host platform: device models.
package z9.om.dev;

public enum DevMod {
	DOOR_ZK_OMNI,
	DOOR_ZK_OMNI_AC20,
	DOOR_ZK_OMNI_AC30,
	IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER
}
