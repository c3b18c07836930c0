// Stand-in for the host platform: a partition of an installation.
package z9.om;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "z9_partition")
public class Partition extends ObjBase {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
