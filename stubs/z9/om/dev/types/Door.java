// Stand-in for the host platform: a door device.
package z9.om.dev.types;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;

import z9.om.dev.Dev;
import z9.om.dev.DevModConfig;
import z9.om.dev.DoorConfig;

@Entity
public class Door extends Dev {
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private DoorConfig doorConfig;
	@ManyToOne(cascade = CascadeType.ALL)
	private DevModConfig devModConfig;

	public DoorConfig getDoorConfig() { return doorConfig; }
	public void setDoorConfig(DoorConfig doorConfig) { this.doorConfig = doorConfig; }

	public DevModConfig getDevModConfig() { return devModConfig; }
	public void setDevModConfig(DevModConfig devModConfig) { this.devModConfig = devModConfig; }
}
