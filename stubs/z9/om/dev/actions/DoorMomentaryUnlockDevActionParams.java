// Stand-in for the host platform: parameters of the momentary-unlock dev action (none are read).
package z9.om.dev.actions;

public class DoorMomentaryUnlockDevActionParams {
}
