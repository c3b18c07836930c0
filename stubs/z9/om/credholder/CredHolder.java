// Stand-in for the host platform: a credential holder (a person).
package z9.om.credholder;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.cred.Cred;
import z9.om.cred.priv.CredHolderPrivBinding;

@Entity
@Table(name = "z9_cred_holder")
public class CredHolder extends ObjBase implements AccountLinked {
	private String firstName;
	private String lastName;
	@ManyToOne
	private Account account;
	@ManyToOne
	private CredHolderType credHolderType;
	@OneToMany(mappedBy = "credHolder")
	private List<Cred> creds = new ArrayList<>();
	@OneToMany(mappedBy = "credHolder")
	private List<CredHolderPrivBinding> privBindings = new ArrayList<>();

	public String getFirstName() { return firstName; }
	public void setFirstName(String firstName) { this.firstName = firstName; }

	public String getLastName() { return lastName; }
	public void setLastName(String lastName) { this.lastName = lastName; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public CredHolderType getCredHolderType() { return credHolderType; }
	public void setCredHolderType(CredHolderType credHolderType) { this.credHolderType = credHolderType; }

	public List<Cred> getCreds() { return creds; }
	public void setCreds(List<Cred> creds) { this.creds = creds; }

	public List<CredHolderPrivBinding> getPrivBindings() { return privBindings; }
	public void setPrivBindings(List<CredHolderPrivBinding> privBindings) { this.privBindings = privBindings; }
}
