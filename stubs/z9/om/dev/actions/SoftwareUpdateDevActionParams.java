// Stand-in for the host platform: parameters of the software-update dev action.
package z9.om.dev.actions;

import z9.om.softwareupdate.SoftwareUpdate;

public class SoftwareUpdateDevActionParams {
	private SoftwareUpdate softwareUpdate;

	public SoftwareUpdate getSoftwareUpdate() { return softwareUpdate; }
	public void setSoftwareUpdate(SoftwareUpdate softwareUpdate) { this.softwareUpdate = softwareUpdate; }
}
