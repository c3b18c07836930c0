// Stand-in for the host platform: a template that new credentials are made from, found by tag.
package z9.om.cred;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;

@Entity
@Table(name = "z9_cred_template")
public class CredTemplate extends ObjBase implements AccountLinked {
	private String tag;
	@ManyToOne
	private Account account;

	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }
}
