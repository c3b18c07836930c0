// Stand-in for the host platform: a serializable reference to the device an event is about.
package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import z9.om.dev.Dev;
import z9.om.dev.DevMod;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;

public class EvtDevRef implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer unid;
	private String externalId;
	private DevMod devMod;
	private DevPlatform devPlatform;
	private DevType devType;
	private String name;

	public EvtDevRef() {
	}

	public EvtDevRef(Dev dev) {
		unid = dev.getUnid();
		externalId = dev.getExternalId();
		devMod = dev.getDevMod();
		devPlatform = dev.getDevPlatform();
		devType = dev.getDevType();
		name = dev.getName();
	}

	public Integer getUnid() { return unid; }

	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }

	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }

	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	public DevType getDevType() { return devType; }
	public void setDevType(DevType devType) { this.devType = devType; }

	public String getName() { return name; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EvtDevRef)) return false;
		EvtDevRef r = (EvtDevRef) o;
		return Objects.equals(unid, r.unid) && Objects.equals(externalId, r.externalId) && devMod == r.devMod
			&& devPlatform == r.devPlatform && devType == r.devType && Objects.equals(name, r.name);
	}

	@Override
	public int hashCode() { return Objects.hash(unid, externalId, devMod, devPlatform, devType, name); }

	@Override
	public String toString() {
		return "EvtDevRef[unid=" + unid + ", externalId=" + externalId + ", devMod=" + devMod + ", name=" + name + "]";
	}
}
