// Stand-in for the host platform: base of every stored object (generated unid, optimistic version).
package z9.om;

import java.io.Serializable;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Version;

@MappedSuperclass
public abstract class ObjBase implements IntUnique, Serializable {
	@Id
	@GeneratedValue
	private Integer unid;

	/** Hibernate bumps it on each update. */
	@Version
	private Integer version;

	@Override
	public Integer getUnid() { return unid; }
	public void setUnid(Integer unid) { this.unid = unid; }

	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
}
