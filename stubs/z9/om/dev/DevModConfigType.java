// Stand-in for the host platform: kinds of device-model configuration.
package z9.om.dev;

public enum DevModConfigType {
	DOOR_ZK_OMNI
}
