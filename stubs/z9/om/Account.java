// Stand-in for the host platform: an account (tenant) that owns objects.
package z9.om;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "z9_account")
public class Account extends ObjBase {
	private String name;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
