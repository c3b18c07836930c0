// Stand-in for the host platform: a weekly schedule made of time intervals.
package z9.om.sched;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Table(name = "z9_sched")
public class Sched extends ObjBase implements AccountLinked {
	private String name;
	@ManyToOne
	private Account account;
	@OneToMany(mappedBy = "sched", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@OrderBy("unid")
	private List<SchedElement> elements = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public List<SchedElement> getElements() { return elements; }
	public void setElements(List<SchedElement> elements) { this.elements = elements; }
}
