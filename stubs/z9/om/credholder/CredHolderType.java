// Stand-in for the host platform: a type of credential holder (e.g. employee, visitor).
package z9.om.credholder;

import javax.persistence.Entity;
import javax.persistence.Table;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_cred_holder_type")
public class CredHolderType extends ObjBase {
}
