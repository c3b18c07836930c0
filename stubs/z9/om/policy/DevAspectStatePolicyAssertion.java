// Stand-in for the host platform: a policy assertion that sets a device aspect state, e.g. a door mode.
package z9.om.policy;

import z9.om.policy.expression.DevExpression;

public class DevAspectStatePolicyAssertion {
	/** A DoorMode name, or null. */
	private String doorMode;
	private Boolean doorModeFromSchedLevel;
	private boolean doorModeReset;
	/** The devices the assertion applies to. */
	private DevExpression devExpression;

	public String getDoorMode() { return doorMode; }
	public void setDoorMode(String doorMode) { this.doorMode = doorMode; }

	public Boolean getDoorModeFromSchedLevel() { return doorModeFromSchedLevel; }

	public boolean isDoorModeReset() { return doorModeReset; }

	public DevExpression getDevExpression() { return devExpression; }
	public void setDevExpression(DevExpression devExpression) { this.devExpression = devExpression; }
}
