// Stand-in for the host platform: kinds of sync destinations.
package z9.om.sync;

public enum SyncDestinationType {
	DEV
}
