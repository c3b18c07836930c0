// Stand-in for the host platform: a device-model configuration (root of its own one-table hierarchy).
package z9.om.dev;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_dev_mod_config")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DevModConfig extends ObjBase {
	@Enumerated(EnumType.STRING)
	private DevModConfigType type;

	public DevModConfigType getType() { return type; }
	public void setType(DevModConfigType type) { this.type = type; }
}
