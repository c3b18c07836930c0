// Stand-in for the host platform: database access for drivers. Real Hibernate sessions on H2; one
// SessionFactory per DB URL, mapping every @Entity class found on the classpath under package z9.
package z9.db;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Entity;
import javax.persistence.PersistenceException;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

import z9.daemon.Z9DaemonGlobals;
import z9.db.devstatedelta.DevAspectStateDelta;
import z9.om.IntUnique;
import z9.om.cred.dataformat.DataFormat;
import z9.om.cred.datalayout.DataLayout;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DoorConfig;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspectStateValue;
import z9.om.dev.types.Door;
import z9.om.evt.Evt;
import z9.om.evt.EvtCode;

public class DbFacade {
    public static final String DEFAULT_DB_URL = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1";

    private static final Map<String, SessionFactory> SESSION_FACTORIES = new ConcurrentHashMap<>();

    private final Logger logger;
    private final SessionFactory sessionFactory;

    public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
        this.logger = logger;
        String url = daemonGlobals.getDaemonConfig() == null ? null : daemonGlobals.getDaemonConfig().getDbUrl();
        this.sessionFactory = SESSION_FACTORIES.computeIfAbsent(url == null ? DEFAULT_DB_URL : url, DbFacade::buildSessionFactory);
    }

    private static SessionFactory buildSessionFactory(String url) {
        Configuration cfg = new Configuration()
                .setProperty(AvailableSettings.URL, url)
                .setProperty(AvailableSettings.DRIVER, "org.h2.Driver")
                .setProperty(AvailableSettings.USER, "sa")
                .setProperty(AvailableSettings.PASS, "")
                .setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect")
                .setProperty(AvailableSettings.HBM2DDL_AUTO, "update")
                .setProperty(AvailableSettings.POOL_SIZE, "10");
        for (Class<?> c : entityClasses()) {
            cfg.addAnnotatedClass(c);
        }
        return cfg.buildSessionFactory();
    }

    /** Every @Entity class under package z9, from class directories and jars alike. */
    private static List<Class<?>> entityClasses() {
        ClassLoader loader = DbFacade.class.getClassLoader();
        Set<String> names = new LinkedHashSet<>();
        try {
            for (URL url : Collections.list(loader.getResources("z9"))) {
                if (url.getProtocol().equals("jar")) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            if (e.getName().startsWith("z9/")) {
                                names.add(e.getName());
                            }
                        }
                    }
                } else {
                    Path dir = Paths.get(url.toURI());
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path p : files.collect(Collectors.toList())) {
                            names.add(dir.getParent().relativize(p).toString().replace('\\', '/'));
                        }
                    }
                }
            }
            List<Class<?>> out = new ArrayList<>();
            for (String name : names) {
                if (name.endsWith(".class") && !name.contains("$") && !name.endsWith("-info.class")) {
                    Class<?> c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                    if (c.isAnnotationPresent(Entity.class)) {
                        out.add(c);
                    }
                }
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Session openSession() {
        return sessionFactory.openSession();
    }

    /** Rolls back whatever was not committed, then closes the session. */
    public void closeSession(Session session) {
        if (session == null) {
            return;
        }
        if (session.getTransaction().isActive()) {
            session.getTransaction().rollback();
        }
        session.close();
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) {
            session.beginTransaction();
        }
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    public static void flushAndCommitIfTransactionActive(Session session) {
        if (session.getTransaction().isActive()) {
            flushAndCommit(session);
        }
    }

    public Evt saveEvt(String logPrefix, Session session, EvtBuilder builder) {
        Evt evt = new Evt();
        evt.setEvtCode(builder.getEvtCode());
        evt.setDate(builder.getDate() != null ? builder.getDate() : new Date());
        evt.setDevUnid(builder.getDevUnid());
        evt.setDevExternalId(builder.getDevExternalId());
        evt.setAccountUnid(builder.getAccountUnid());
        evt.setPartitionUnid(builder.getPartitionUnid());
        evt.setCredUnid(builder.getCredUnid());
        evt.setCredHolderUnid(builder.getCredHolderUnid());
        evt.setData(builder.getData());
        beginTransactionIfNotActive(session);
        session.save(evt);
        logger.info(logPrefix + "saveEvt: " + evt.getEvtCode() + " dev=" + evt.getDevUnid() + " data=" + evt.getData());
        return evt;
    }

    /** @return the saved event, or null when an equal one (code, dev, date, cred, data) is stored */
    public Evt saveEvtIfNotDuplicate(String logPrefix, Session session, EvtBuilder builder) {
        if (builder.getDate() != null) {
            StringBuilder hql = new StringBuilder("select count(e) from Evt e where e.evtCode = :evtCode and e.date = :date");
            Map<String, Object> params = new java.util.HashMap<>();
            params.put("evtCode", builder.getEvtCode());
            params.put("date", builder.getDate());
            addEqOrNull(hql, params, "devUnid", builder.getDevUnid());
            addEqOrNull(hql, params, "credUnid", builder.getCredUnid());
            addEqOrNull(hql, params, "data", builder.getData());
            Query<?> query = session.createQuery(hql.toString());
            params.forEach(query::setParameter);
            if (((Number) query.uniqueResult()).longValue() > 0) {
                return null;
            }
        }
        return saveEvt(logPrefix, session, builder);
    }

    private static void addEqOrNull(StringBuilder hql, Map<String, Object> params, String property, Object value) {
        if (value == null) {
            hql.append(" and e.").append(property).append(" is null");
        } else {
            hql.append(" and e.").append(property).append(" = :").append(property);
            params.put(property, value);
        }
    }

    public void changeDevAspectState(String logPrefix, Session session, Integer devUnid, DevAspectStateDelta... deltas) {
        changeDevAspectState(logPrefix, session, devUnid, null, deltas);
    }

    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevAspectStateDelta... deltas) {
        changeDevAspectState(logPrefix, session, dev.getUnid(), dev, deltas);
    }

    /** Stores one row per aspect of the dev; a delta's event is saved when its aspect's value changes. */
    private void changeDevAspectState(String logPrefix, Session session, Integer devUnid, Dev dev, DevAspectStateDelta[] deltas) {
        beginTransactionIfNotActive(session);
        Date now = new Date();
        for (DevAspectStateDelta delta : deltas) {
            DevAspectStateValue row = session
                    .createQuery("from DevAspectStateValue v where v.devUnid = :devUnid and v.aspect = :aspect", DevAspectStateValue.class)
                    .setParameter("devUnid", devUnid)
                    .setParameter("aspect", delta.getAspect())
                    .setMaxResults(1)
                    .uniqueResult();
            boolean changed = row == null || !Objects.equals(row.getValue(), delta.getValue());
            if (row == null) {
                row = new DevAspectStateValue();
                row.setDevUnid(devUnid);
                row.setAspect(delta.getAspect());
            }
            row.setValue(delta.getValue());
            row.setUpdated(now);
            session.saveOrUpdate(row);
            EvtBuilder evtBuilder = delta.getEvtBuilder();
            if (changed && evtBuilder != null) {
                if (evtBuilder.getDevUnid() == null) {
                    if (dev != null) {
                        evtBuilder.dev(dev);
                    } else {
                        evtBuilder.devUnid(devUnid);
                    }
                }
                saveEvt(logPrefix, session, evtBuilder);
            }
        }
    }

    public static Dev findDevByExternalId(Session session, String externalId, DevPlatform devPlatform, DevType devType) {
        return session
                .createQuery("from Dev d where d.externalId = :externalId and d.devPlatform = :devPlatform and d.devType = :devType", Dev.class)
                .setParameter("externalId", externalId)
                .setParameter("devPlatform", devPlatform)
                .setParameter("devType", devType)
                .setMaxResults(1)
                .uniqueResult();
    }

    public static String getTimeZone(Dev dev, String defaultZoneId) {
        return dev.getTimeZone() != null ? dev.getTimeZone() : defaultZoneId;
    }

    /** Loads the row again from the database, replacing what the session holds; null when it is gone. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static IntUnique getNoCache(Session session, Class clazz, Integer unid) {
        if (unid == null) {
            return null;
        }
        Object o = session.get(clazz, unid);
        if (o == null) {
            return null;
        }
        try {
            session.refresh(o);
        } catch (PersistenceException e) {
            session.evict(o);
            return null;
        }
        return (IntUnique) o;
    }

    @SuppressWarnings("rawtypes")
    public static Object findByTag(Session session, Class clazz, String tag) {
        return session.createQuery("from " + clazz.getName() + " o where o.tag = :tag")
                .setParameter("tag", tag)
                .setMaxResults(1)
                .uniqueResult();
    }

    @SuppressWarnings("rawtypes")
    public static Object findByTagAndAccount(Session session, Class clazz, String tag, Integer accountUnid) {
        if (accountUnid == null) {
            return session.createQuery("from " + clazz.getName() + " o where o.tag = :tag and o.account is null")
                    .setParameter("tag", tag)
                    .setMaxResults(1)
                    .uniqueResult();
        }
        return session.createQuery("from " + clazz.getName() + " o where o.tag = :tag and o.account.unid = :accountUnid")
                .setParameter("tag", tag)
                .setParameter("accountUnid", accountUnid)
                .setMaxResults(1)
                .uniqueResult();
    }

    /** True when the door's configuration lists the event's code among its ignored codes. */
    public static boolean ignoreBasedOnConfig(EvtBuilder builder, Door door) {
        DoorConfig config = door.getDoorConfig();
        if (config == null || config.getIgnoredEvtCodes() == null || builder.getEvtCode() == null) {
            return false;
        }
        return Arrays.stream(config.getIgnoredEvtCodes().split(","))
                .map(String::trim)
                .anyMatch(builder.getEvtCode().name()::equals);
    }

    public static boolean allDataLayoutsDisabled(DataFormat dataFormat) {
        return dataFormat.getDataLayouts().stream().noneMatch(DataLayout::getEnabled);
    }

    public static EvtCode commStateToDoorEvtCode(CommState commState) {
        return commState == CommState.ONLINE ? EvtCode.DOOR_COMM_ONLINE : EvtCode.DOOR_COMM_OFFLINE;
    }

    /** Deletes the door's sync state: its own elements and those of its pushed-pins tracker. */
    public static void clearSyncState(Session session, Door door) {
        beginTransactionIfNotActive(session);
        session.createQuery("delete from SyncStateElement e where e.destinationId in (:ids)")
                .setParameterList("ids", List.of(String.valueOf(door.getUnid()), "serialNumber:" + door.getExternalId()))
                .executeUpdate();
    }

    /** The devs of the given types; a dev of another type contributes its physical children of them. */
    public static Set<Dev> getDevOrMembers(Set<Dev> devs, DevType... devTypes) {
        List<DevType> types = Arrays.asList(devTypes);
        Set<Dev> out = new LinkedHashSet<>();
        for (Dev dev : devs) {
            if (dev == null) {
                continue;
            }
            if (types.contains(dev.getDevType())) {
                out.add(dev);
            } else {
                for (Dev child : dev.getPhysicalChildren()) {
                    if (types.contains(child.getDevType())) {
                        out.add(child);
                    }
                }
            }
        }
        return out;
    }
}
