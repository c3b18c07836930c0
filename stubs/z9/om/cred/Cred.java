// Stand-in for the host platform: a credential (card and/or PIN, biometric samples) of a credential holder.
package z9.om.cred;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.ObjBase;
import z9.om.cred.bio.BioSample;
import z9.om.cred.priv.CredPrivBinding;
import z9.om.credholder.CredHolder;

@Entity
@Table(name = "z9_cred")
public class Cred extends ObjBase implements AccountLinked {
	private String name;
	private boolean enabled;
	/** Valid from; null: no start. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date effective;
	/** Valid until; null: never expires. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date expires;
	@Embedded
	private CardPin cardPin;
	@ManyToOne
	private CredHolder credHolder;
	@ManyToOne
	private Account account;
	@ManyToOne
	private CredTemplate credTemplate;
	private boolean autoSetName;
	@OneToMany(mappedBy = "cred", cascade = CascadeType.ALL)
	private List<CredPrivBinding> privBindings = new ArrayList<>();
	@OneToMany(mappedBy = "cred", cascade = CascadeType.ALL)
	private List<BioSample> bioSamples = new ArrayList<>();

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public boolean getEnabled() { return enabled; }
	public void setEnabled(boolean enabled) { this.enabled = enabled; }

	public Date getEffective() { return effective; }
	public void setEffective(Date effective) { this.effective = effective; }

	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }

	public CardPin getCardPin() { return cardPin; }
	public void setCardPin(CardPin cardPin) { this.cardPin = cardPin; }

	public CredHolder getCredHolder() { return credHolder; }
	public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

	@Override
	public Account getAccount() { return account; }
	public void setAccount(Account account) { this.account = account; }

	public CredTemplate getCredTemplate() { return credTemplate; }
	public void setCredTemplate(CredTemplate credTemplate) { this.credTemplate = credTemplate; }

	public boolean getAutoSetName() { return autoSetName; }
	public void setAutoSetName(boolean autoSetName) { this.autoSetName = autoSetName; }

	public List<CredPrivBinding> getPrivBindings() { return privBindings; }
	public void setPrivBindings(List<CredPrivBinding> privBindings) { this.privBindings = privBindings; }

	public List<BioSample> getBioSamples() { return bioSamples; }
	public void setBioSamples(List<BioSample> bioSamples) { this.bioSamples = bioSamples; }
}
