// Stand-in for the host platform: why a device's communication is offline (no reason is named by the driver).
package z9.om.dev.state;

public enum CommOfflineReason {
}
