// Stand-in for the host platform: a stored event.
package z9.om.evt;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import z9.om.ObjBase;

@Entity
@Table(name = "z9_evt")
public class Evt extends ObjBase {
	@Enumerated(EnumType.STRING)
	private EvtCode evtCode;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "evt_date")
	private Date date;
	private Integer devUnid;
	private String devExternalId;
	private Integer accountUnid;
	private Integer partitionUnid;
	private Integer credUnid;
	private Integer credHolderUnid;
	@Column(name = "evt_data", length = 4000)
	private String data;

	public EvtCode getEvtCode() { return evtCode; }
	public void setEvtCode(EvtCode evtCode) { this.evtCode = evtCode; }

	public Date getDate() { return date; }
	public void setDate(Date date) { this.date = date; }

	public Integer getDevUnid() { return devUnid; }
	public void setDevUnid(Integer devUnid) { this.devUnid = devUnid; }

	public String getDevExternalId() { return devExternalId; }
	public void setDevExternalId(String devExternalId) { this.devExternalId = devExternalId; }

	public Integer getAccountUnid() { return accountUnid; }
	public void setAccountUnid(Integer accountUnid) { this.accountUnid = accountUnid; }

	public Integer getPartitionUnid() { return partitionUnid; }
	public void setPartitionUnid(Integer partitionUnid) { this.partitionUnid = partitionUnid; }

	public Integer getCredUnid() { return credUnid; }
	public void setCredUnid(Integer credUnid) { this.credUnid = credUnid; }

	public Integer getCredHolderUnid() { return credHolderUnid; }
	public void setCredHolderUnid(Integer credHolderUnid) { this.credHolderUnid = credHolderUnid; }

	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
