// Stand-in for the host platform: how a sync state element is to be written (update) or removed
// (delete) once the destination has applied the change; children are linked elements written with it.
package z9.drivers.sync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Hibernate;

import z9.om.IntUnique;
import z9.om.ObjBase;
import z9.om.sync.SyncObjType;

public class SyncUpdateSpec implements Serializable {
    private SyncObjType objType;
    private Integer objUnid;
    private Integer objVersion;
    private String objTag;
    private String remoteTag;
    private String remoteExtra;
    private boolean delete;
    private List<SyncUpdateSpec> children = new ArrayList<>();

    public static SyncUpdateSpec buildUpdate(IntUnique o, String remoteTag, String remoteExtra) {
        return buildUpdate(SyncObjType.forClass(Hibernate.getClass(o)), o.getUnid(), null, ((ObjBase) o).getVersion(), remoteTag, remoteExtra);
    }

    public static SyncUpdateSpec buildUpdate(SyncObjType objType, Integer objUnid, String objTag, Integer objVersion, String remoteTag, String remoteExtra) {
        SyncUpdateSpec spec = new SyncUpdateSpec();
        spec.objType = objType;
        spec.objUnid = objUnid;
        spec.objTag = objTag;
        spec.objVersion = objVersion;
        spec.remoteTag = remoteTag;
        spec.remoteExtra = remoteExtra;
        return spec;
    }

    @SuppressWarnings("rawtypes")
    public static SyncUpdateSpec buildDelete(Class clazz, Integer objUnid) {
        SyncUpdateSpec spec = new SyncUpdateSpec();
        spec.objType = SyncObjType.forClass(clazz);
        spec.objUnid = objUnid;
        spec.delete = true;
        return spec;
    }

    public SyncObjType getObjType() { return objType; }
    public Integer getObjUnid() { return objUnid; }
    public Integer getObjVersion() { return objVersion; }
    public String getObjTag() { return objTag; }
    public String getRemoteTag() { return remoteTag; }
    public void setRemoteTag(String remoteTag) { this.remoteTag = remoteTag; }
    public String getRemoteExtra() { return remoteExtra; }
    public List<SyncUpdateSpec> getChildren() { return children; }
    public void setChildren(List<SyncUpdateSpec> children) { this.children = children; }
    public boolean isDelete() { return delete; }

    @Override
    public String toString() {
        return "SyncUpdateSpec[" + (delete ? "DELETE " : "UPDATE ") + objType + " unid=" + objUnid
                + (delete ? "" : " version=" + objVersion + " objTag=" + objTag + " remoteTag=" + remoteTag + " remoteExtra=" + remoteExtra)
                + (children.isEmpty() ? "" : " children=" + children) + "]";
    }
}
