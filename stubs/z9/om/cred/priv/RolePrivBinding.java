// Stand-in for the host platform: binds a privilege to a role privilege that includes it.
package z9.om.cred.priv;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_role_priv_binding")
public class RolePrivBinding extends ObjBase {
	@ManyToOne
	private Priv priv;
	@ManyToOne
	private Priv role;

	public Priv getPriv() { return priv; }
	public void setPriv(Priv priv) { this.priv = priv; }

	public Priv getRole() { return role; }
	public void setRole(Priv role) { this.role = role; }
}
