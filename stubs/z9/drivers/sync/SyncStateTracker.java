// Stand-in for the host platform: keeps, per destination (e.g. a door), one SyncStateElement row per
// object synced there, and tells by comparing them with the objects what is to insert, update or delete.
// It holds no Session: every call takes the caller's.
package z9.drivers.sync;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.query.Query;

import z9.db.DbFacade;
import z9.om.Account;
import z9.om.AccountLinked;
import z9.om.IntUnique;
import z9.om.ObjBase;
import z9.om.dev.DevPlatform;
import z9.om.sync.SyncDestinationType;
import z9.om.sync.SyncObjType;
import z9.om.sync.SyncStateElement;

public class SyncStateTracker implements Serializable {
    private final SyncDestinationType destinationType;
    private final String destinationId;
    private final Integer accountUnid;
    private final DevPlatform devPlatform;

    public SyncStateTracker(SyncDestinationType destinationType, String destinationId, Integer accountUnid, DevPlatform devPlatform, String logPrefix) {
        this.destinationType = destinationType;
        this.destinationId = destinationId;
        this.accountUnid = accountUnid;
        this.devPlatform = devPlatform;
    }

    /** The rows live in the database, so there is nothing to load here. */
    public void open(Session session) {
    }

    /** An account-bound tracker passes only objects of its account or of none. */
    public boolean passesFilters(Object o) {
        if (accountUnid != null && o instanceof AccountLinked) {
            Account account = ((AccountLinked) o).getAccount();
            return account == null || accountUnid.equals(account.getUnid());
        }
        return true;
    }

    public Map<SyncActionType, Collection<SyncStateElement>> getSyncStateElements_ToProcess(Session session, SyncObjType objType, int maxChanges) {
        return toProcess(session, objType, null, maxChanges);
    }

    /** As getSyncStateElements_ToProcess, and an element whose linked objects changed is an UPDATE too. */
    public Map<SyncActionType, Collection<SyncStateElement>> getSyncStateElements_ToProcess_WithLinked(Session session, SyncObjType objType, Set<SyncObjType> linkedObjTypes, int maxChanges) {
        return toProcess(session, objType, linkedObjTypes, maxChanges);
    }

    /** Elements whose object is there, passes the filters and has the version stored. */
    public List<SyncStateElement> getSyncStateElements_NoChange(Session session, SyncObjType objType, int maxCount) {
        Map<Integer, IntUnique> objects = objects(session, objType);
        List<SyncStateElement> out = new ArrayList<>();
        for (SyncStateElement e : getSyncStateElements_AllForType(session, objType)) {
            IntUnique o = objects.get(e.getObjUnid());
            if (o != null && versionOf(o) == e.getObjVersion() && (maxCount <= 0 || out.size() < maxCount)) {
                out.add(e);
            }
        }
        return out;
    }

    public List<SyncStateElement> getSyncStateElements_AllForType(Session session, SyncObjType objType) {
        return query(session, "e.objType = :objType and e.parentUnid is null order by e.objUnid")
                .setParameter("objType", objType)
                .list();
    }

    public SyncStateElement getPrimarySyncStateElement(Session session, SyncObjType objType, Integer objUnid) {
        return find(session, objType, objUnid, null);
    }

    /** The primary element for the object, else a linked element of it. */
    public SyncStateElement getSyncStateElement_MatchingObjUnid(Session session, SyncObjType objType, Integer objUnid) {
        SyncStateElement e = getPrimarySyncStateElement(session, objType, objUnid);
        if (e != null) {
            return e;
        }
        return query(session, "e.objType = :objType and e.objUnid = :objUnid")
                .setParameter("objType", objType)
                .setParameter("objUnid", objUnid)
                .setMaxResults(1)
                .uniqueResult();
    }

    /** An update writes (or creates) the element and its children; a delete removes it with them. */
    public void execute(Session session, SyncUpdateSpec spec) {
        DbFacade.beginTransactionIfNotActive(session);
        execute(session, spec, null);
    }

    private void execute(Session session, SyncUpdateSpec spec, Integer parentUnid) {
        SyncStateElement e = find(session, spec.getObjType(), spec.getObjUnid(), parentUnid);
        if (spec.isDelete()) {
            if (e != null) {
                children(session, e.getUnid()).forEach(session::delete);
                session.delete(e);
            }
            return;
        }
        if (e == null) {
            e = newElement(spec.getObjType(), spec.getObjUnid());
            e.setParentUnid(parentUnid);
        }
        e.setObjVersion(spec.getObjVersion() == null ? -1 : spec.getObjVersion());
        e.setObjTag(spec.getObjTag());
        e.setRemoteTag(spec.getRemoteTag());
        e.setRemoteExtra(spec.getRemoteExtra());
        session.saveOrUpdate(e);
        if (parentUnid == null) {
            // The spec's children replace the linked elements stored before.
            for (SyncStateElement child : children(session, e.getUnid())) {
                if (spec.getChildren().stream().noneMatch(c -> c.getObjType() == child.getObjType() && child.getObjUnid().equals(c.getObjUnid()))) {
                    session.delete(child);
                }
            }
            for (SyncUpdateSpec child : spec.getChildren()) {
                execute(session, child, e.getUnid());
            }
        }
    }

    private Map<SyncActionType, Collection<SyncStateElement>> toProcess(Session session, SyncObjType objType, Set<SyncObjType> linkedObjTypes, int maxChanges) {
        Map<SyncActionType, Collection<SyncStateElement>> out = new EnumMap<>(SyncActionType.class);
        for (SyncActionType t : SyncActionType.values()) {
            out.put(t, new ArrayList<>());
        }
        Map<Integer, SyncStateElement> stored = new LinkedHashMap<>();
        for (SyncStateElement e : getSyncStateElements_AllForType(session, objType)) {
            stored.put(e.getObjUnid(), e);
        }
        Map<Integer, List<SyncStateElement>> linked = new LinkedHashMap<>();
        if (linkedObjTypes != null && !linkedObjTypes.isEmpty()) {
            List<SyncStateElement> children = query(session, "e.parentUnid is not null and e.objType in (:linkedObjTypes)")
                    .setParameterList("linkedObjTypes", linkedObjTypes)
                    .list();
            for (SyncStateElement child : children) {
                linked.computeIfAbsent(child.getParentUnid(), k -> new ArrayList<>()).add(child);
            }
        }
        int[] count = {0};
        for (IntUnique o : objects(session, objType).values()) {
            SyncStateElement e = stored.remove(o.getUnid());
            if (e == null) {
                add(out, SyncActionType.INSERT, newElement(objType, o.getUnid()), maxChanges, count);
            } else if (e.getObjVersion() != versionOf(o) || linkedChanged(session, linked.get(e.getUnid()))) {
                add(out, SyncActionType.UPDATE, e, maxChanges, count);
            }
        }
        for (SyncStateElement e : stored.values()) {
            add(out, SyncActionType.DELETE, e, maxChanges, count);
        }
        return out;
    }

    private static void add(Map<SyncActionType, Collection<SyncStateElement>> out, SyncActionType type, SyncStateElement e, int maxChanges, int[] count) {
        if (maxChanges <= 0 || count[0] < maxChanges) {
            out.get(type).add(e);
            count[0]++;
        }
    }

    /** A linked object that is gone or has another version than its element stored. */
    private static boolean linkedChanged(Session session, List<SyncStateElement> children) {
        if (children == null) {
            return false;
        }
        for (SyncStateElement child : children) {
            Object o = session.get(child.getObjType().getDomainClass(), child.getObjUnid());
            if (o == null || versionOf((IntUnique) o) != child.getObjVersion()) {
                return true;
            }
        }
        return false;
    }

    /** The objects of the type that pass the filters, by unid. */
    private Map<Integer, IntUnique> objects(Session session, SyncObjType objType) {
        Map<Integer, IntUnique> out = new LinkedHashMap<>();
        for (Object o : session.createQuery("from " + objType.getDomainClass().getName() + " o order by o.unid").list()) {
            if (passesFilters(o)) {
                out.put(((IntUnique) o).getUnid(), (IntUnique) o);
            }
        }
        return out;
    }

    private static int versionOf(IntUnique o) {
        Integer version = ((ObjBase) o).getVersion();
        return version == null ? -1 : version;
    }

    private SyncStateElement find(Session session, SyncObjType objType, Integer objUnid, Integer parentUnid) {
        Query<SyncStateElement> query = query(session, "e.objType = :objType and e.objUnid = :objUnid and "
                + (parentUnid == null ? "e.parentUnid is null" : "e.parentUnid = :parentUnid"))
                .setParameter("objType", objType)
                .setParameter("objUnid", objUnid);
        if (parentUnid != null) {
            query.setParameter("parentUnid", parentUnid);
        }
        return query.setMaxResults(1).uniqueResult();
    }

    private List<SyncStateElement> children(Session session, Integer parentUnid) {
        return query(session, "e.parentUnid = :parentUnid")
                .setParameter("parentUnid", parentUnid)
                .list();
    }

    private Query<SyncStateElement> query(Session session, String condition) {
        return session.createQuery("from SyncStateElement e where e.destinationType = :destinationType"
                        + " and e.destinationId = :destinationId and e.devPlatform = :devPlatform and " + condition,
                        SyncStateElement.class)
                .setParameter("destinationType", destinationType)
                .setParameter("destinationId", destinationId)
                .setParameter("devPlatform", devPlatform);
    }

    private SyncStateElement newElement(SyncObjType objType, Integer objUnid) {
        SyncStateElement e = new SyncStateElement();
        e.setDestinationType(destinationType);
        e.setDestinationId(destinationId);
        e.setDevPlatform(devPlatform);
        e.setObjType(objType);
        e.setObjUnid(objUnid);
        e.setObjVersion(-1);
        return e;
    }
}
