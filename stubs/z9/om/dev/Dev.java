// Stand-in for the host platform: a device (root of the device hierarchy, one table).
package z9.om.dev;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.Partition;
import z9.om.Partitioned;

@Entity
@Table(name = "z9_dev")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Dev extends ObjBase implements AccountLinked, Partitioned {
	private String name;
	private String externalId;
	private boolean enabled;
	@Enumerated(EnumType.STRING)
	private DevPlatform devPlatform;
	@Enumerated(EnumType.STRING)
	private DevType devType;
	@Enumerated(EnumType.STRING)
	private DevMod devMod;
	@ManyToOne
	private Account account;
	@ManyToOne
	private Partition partition;
	@ManyToOne
	private Dev physicalParent;
	@OneToMany(mappedBy = "physicalParent")
	private List<Dev> physicalChildren = new ArrayList<>();
	/** Zone id, or null for the server's default zone. */
	@Column(name = "dev_time_zone")
	private String timeZone;
	private Boolean ignoreDaylightSavings;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getExternalId() { return externalId; }
	public void setExternalId(String externalId) { this.externalId = externalId; }

	public boolean getEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	public DevType getDevType() { return devType; }
	public void setDevType(DevType devType) { this.devType = devType; }

	public DevMod getDevMod() { return devMod; }
	public void setDevMod(DevMod devMod) { this.devMod = devMod; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	@Override
	public Partition getPartition() { return partition; }
	public void setPartition(Partition partition) { this.partition = partition; }

	public Dev getPhysicalParent() { return physicalParent; }
	public void setPhysicalParent(Dev physicalParent) { this.physicalParent = physicalParent; }

	public List<Dev> getPhysicalChildren() { return physicalChildren; }
	public void setPhysicalChildren(List<Dev> physicalChildren) { this.physicalChildren = physicalChildren; }

	public String getTimeZone() { return timeZone; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }

	public Boolean getIgnoreDaylightSavings() { return ignoreDaylightSavings; }
	public void setIgnoreDaylightSavings(Boolean ignoreDaylightSavings) { this.ignoreDaylightSavings = ignoreDaylightSavings; }
}
