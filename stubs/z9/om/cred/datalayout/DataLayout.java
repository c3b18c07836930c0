// Stand-in for the host platform: a card data layout that uses a data format.
package z9.om.cred.datalayout;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.cred.dataformat.DataFormat;

@Entity
@Table(name = "z9_data_layout")
public class DataLayout extends ObjBase implements AccountLinked {
	private String name;
	private boolean enabled;
	@ManyToOne
	private Account account;
	@ManyToOne
	private DataFormat dataFormat;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public boolean getEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public DataFormat getDataFormat() { return dataFormat; }
	public void setDataFormat(DataFormat dataFormat) { this.dataFormat = dataFormat; }
}
