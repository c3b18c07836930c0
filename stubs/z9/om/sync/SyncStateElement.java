// Stand-in for the host platform: what a sync destination (e.g. a door) holds of one object: its version and remote tag.
package z9.om.sync;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import z9.om.ObjBase;
import z9.om.dev.DevPlatform;

@Entity
@Table(name = "z9_sync_state_element")
public class SyncStateElement extends ObjBase {
	@Enumerated(EnumType.STRING)
	private SyncDestinationType destinationType;
	private String destinationId;
	@Enumerated(EnumType.STRING)
	private DevPlatform devPlatform;
	@Enumerated(EnumType.STRING)
	private SyncObjType objType;
	private Integer objUnid;
	/** The object version last synced; -1: none. */
	private int objVersion = -1;
	private String objTag;
	private String remoteTag;
	private String remoteExtra;
	/** Null: a primary element; else the unid of the element this linked element belongs to. */
	private Integer parentUnid;

	public SyncDestinationType getDestinationType() { return destinationType; }
	public void setDestinationType(SyncDestinationType destinationType) { this.destinationType = destinationType; }

	public String getDestinationId() { return destinationId; }
	public void setDestinationId(String destinationId) { this.destinationId = destinationId; }

	public DevPlatform getDevPlatform() { return devPlatform; }
	public void setDevPlatform(DevPlatform devPlatform) { this.devPlatform = devPlatform; }

	public SyncObjType getObjType() { return objType; }
	public void setObjType(SyncObjType objType) { this.objType = objType; }

	public Integer getObjUnid() { return objUnid; }
	public void setObjUnid(Integer objUnid) { this.objUnid = objUnid; }

	public int getObjVersion() { return objVersion; }
	public void setObjVersion(int objVersion) { this.objVersion = objVersion; }

	public String getObjTag() { return objTag; }
	public void setObjTag(String objTag) { this.objTag = objTag; }

	public String getRemoteTag() { return remoteTag; }
	public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }

	public String getRemoteExtra() { return remoteExtra; }
	public void setRemoteExtra(String remoteExtra) { this.remoteExtra = remoteExtra; }

	public Integer getParentUnid() { return parentUnid; }
	public void setParentUnid(Integer parentUnid) { this.parentUnid = parentUnid; }
}
