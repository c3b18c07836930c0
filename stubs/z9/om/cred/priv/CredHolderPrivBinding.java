// Stand-in for the host platform: grants a privilege to a credential holder, optionally for a period.
package z9.om.cred.priv;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.ObjBase;
import z9.om.credholder.CredHolder;

@Entity
@Table(name = "z9_cred_holder_priv_binding")
public class CredHolderPrivBinding extends ObjBase {
	@ManyToOne
	private CredHolder credHolder;
	@ManyToOne
	private Priv priv;
	/** Null: no start. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date effective;
	/** Null: no end. */
	@Temporal(TemporalType.TIMESTAMP)
	private Date expires;

	public CredHolder getCredHolder() { return credHolder; }
	public void setCredHolder(CredHolder credHolder) { this.credHolder = credHolder; }

	public Priv getPriv() { return priv; }
	public void setPriv(Priv priv) { this.priv = priv; }

	public Date getEffective() { return effective; }
	public void setEffective(Date effective) { this.effective = effective; }

	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }
}
