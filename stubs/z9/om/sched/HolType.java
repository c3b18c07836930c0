// Stand-in for the host platform: a type of holiday.
package z9.om.sched;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Table(name = "z9_hol_type")
public class HolType extends ObjBase implements AccountLinked {
	private String name;
	@ManyToOne
	private Account account;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }
}
