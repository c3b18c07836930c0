// Stand-in for the host platform: a card data format (root of the data format hierarchy, one table).
package z9.om.cred.dataformat;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.cred.datalayout.DataLayout;

@Entity
@Table(name = "z9_data_format")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DataFormat extends ObjBase implements AccountLinked {
	private String name;
	@ManyToOne
	private Account account;
	@OneToMany(mappedBy = "dataFormat")
	private List<DataLayout> dataLayouts = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public List<DataLayout> getDataLayouts() { return dataLayouts; }
	public void setDataLayouts(List<DataLayout> dataLayouts) { this.dataLayouts = dataLayouts; }
}
