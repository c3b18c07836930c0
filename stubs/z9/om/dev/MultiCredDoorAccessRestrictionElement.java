// Stand-in for the host platform: how many credentials of one holder type a multi-credential restriction requires.
package z9.om.dev;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import z9.om.ObjBase;
import z9.om.credholder.CredHolderType;

@Entity
@Table(name = "z9_multi_cred_restriction_elem")
public class MultiCredDoorAccessRestrictionElement extends ObjBase {
	@ManyToOne
	private MultiCredDoorAccessRestriction restriction;
	@ManyToOne
	private CredHolderType credHolderType;
	private int numRequired;

	public MultiCredDoorAccessRestriction getRestriction() { return restriction; }
	public void setRestriction(MultiCredDoorAccessRestriction restriction) { this.restriction = restriction; }

	public CredHolderType getCredHolderType() { return credHolderType; }
	public void setCredHolderType(CredHolderType credHolderType) { this.credHolderType = credHolderType; }

	public int getNumRequired() { return numRequired; }
	public void setNumRequired(int numRequired) { this.numRequired = numRequired; }
}
