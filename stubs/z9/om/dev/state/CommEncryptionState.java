// Stand-in for the host platform: encryption state of a device's communication.
package z9.om.dev.state;

public enum CommEncryptionState {
	ENCRYPTED,
	UNENCRYPTED
}
