// Stand-in for the host platform: a door's configuration.
package z9.om.dev;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.ObjBase;
import z9.om.dev.types.DoorMode;

@Entity
@Table(name = "z9_door_config")
public class DoorConfig extends ObjBase {
	private Boolean disableEncryption;
	@Embedded
	private ApbConfig apbConfig;
	@ManyToOne
	private MultiCredDoorAccessRestriction multiCredDoorAccessRestriction;
	@ManyToOne(cascade = CascadeType.ALL)
	private DoorMode defaultDoorMode;
	/** Comma-separated EvtCode names whose events are not stored for this door. */
	private String ignoredEvtCodes;

	public Boolean getDisableEncryption() { return disableEncryption; }
	public void setDisableEncryption(Boolean disableEncryption) { this.disableEncryption = disableEncryption; }

	public ApbConfig getApbConfig() { return apbConfig; }
	public void setApbConfig(ApbConfig apbConfig) { this.apbConfig = apbConfig; }

	public MultiCredDoorAccessRestriction getMultiCredDoorAccessRestriction() { return multiCredDoorAccessRestriction; }
	public void setMultiCredDoorAccessRestriction(MultiCredDoorAccessRestriction multiCredDoorAccessRestriction) { this.multiCredDoorAccessRestriction = multiCredDoorAccessRestriction; }

	public DoorMode getDefaultDoorMode() { return defaultDoorMode; }
	public void setDefaultDoorMode(DoorMode defaultDoorMode) { this.defaultDoorMode = defaultDoorMode; }

	public String getIgnoredEvtCodes() { return ignoredEvtCodes; }
	public void setIgnoredEvtCodes(String ignoredEvtCodes) { this.ignoredEvtCodes = ignoredEvtCodes; }
}
