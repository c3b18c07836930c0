// Stand-in for the host platform: a door restriction requiring credentials of several holder types together.
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_multi_cred_restriction")
public class MultiCredDoorAccessRestriction extends ObjBase {
	@OneToMany(mappedBy = "restriction", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private Set<MultiCredDoorAccessRestrictionElement> elements = new HashSet<>();

	public Set<MultiCredDoorAccessRestrictionElement> getElements() { return elements; }
	public void setElements(Set<MultiCredDoorAccessRestrictionElement> elements) { this.elements = elements; }
}
