// Stand-in for the host platform: anti-passback methods.
package z9.om.dev;

public enum ApbMethod {
	DOOR
}
