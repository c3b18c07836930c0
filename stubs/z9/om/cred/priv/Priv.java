// Stand-in for the host platform: a privilege: the doors it opens and the schedule when.
package z9.om.cred.priv;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.dev.Dev;
import z9.om.sched.Sched;

@Entity
@Table(name = "z9_priv")
public class Priv extends ObjBase implements AccountLinked {
	private String name;
	@ManyToOne
	private Account account;
	/** The doors this privilege opens. */
	@ManyToMany
	@JoinTable(name = "z9_priv_dev")
	private Set<Dev> devs = new HashSet<>();
	/** Null: always. */
	@ManyToOne
	private Sched sched;
	private Boolean firstCredUnlock;
	@OneToMany(mappedBy = "priv")
	private List<CredPrivBinding> credPrivBindings = new ArrayList<>();
	@OneToMany(mappedBy = "priv")
	private List<CredHolderPrivBinding> credHolderPrivBindings = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public Set<Dev> getDevs() { return devs; }
	public void setDevs(Set<Dev> devs) { this.devs = devs; }

	public Sched getSched() { return sched; }
	public void setSched(Sched sched) { this.sched = sched; }

	public Boolean getFirstCredUnlock() { return firstCredUnlock; }
	public void setFirstCredUnlock(Boolean firstCredUnlock) { this.firstCredUnlock = firstCredUnlock; }

	public List<CredPrivBinding> getCredPrivBindings() { return credPrivBindings; }
	public void setCredPrivBindings(List<CredPrivBinding> credPrivBindings) { this.credPrivBindings = credPrivBindings; }

	public List<CredHolderPrivBinding> getCredHolderPrivBindings() { return credHolderPrivBindings; }
	public void setCredHolderPrivBindings(List<CredHolderPrivBinding> credHolderPrivBindings) { this.credHolderPrivBindings = credHolderPrivBindings; }
}
