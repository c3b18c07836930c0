// Stand-in for the host platform: the stored state of one aspect of a device.
package z9.om.dev.state;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_dev_aspect_state")
public class DevAspectStateValue extends ObjBase {
	private Integer devUnid;
	/** A DevAspect name (or another aspect key of the host). */
	private String aspect;
	@Column(name = "aspect_value")
	private String value;
	@Temporal(TemporalType.TIMESTAMP)
	private Date updated;

	public Integer getDevUnid() { return devUnid; }
	public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }

	public String getAspect() { return aspect; }
	public void setAspect(String aspect) { this.aspect = aspect; }

	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }

	public Date getUpdated() { return updated; }
	public void setUpdated(Date updated) { this.updated = updated; }
}
