// Stand-in for the host platform: the base class of device drivers the host loads and runs.
package z9.drivers;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.hibernate.Hibernate;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.db.SessionHolder;
import z9.db.commondata.CommonDoorModes;
import z9.drivers.policy.ExpressionEvaluator;
import z9.drivers.policy.PolicyActionContext;
import z9.om.AccountLinked;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;
import z9.om.policy.DevAspectStatePolicyAssertion;
import z9.om.policy.Policy;
import z9.om.policy.expression.DevExpressionType;

public abstract class DriverBase {
    private static final int MAX_PAYLOAD_LOG_CHARS = 2000;

    private final Logger driverLogger;
    protected Z9DaemonGlobals daemonGlobals;
    protected DbFacade dbFacade;
    protected EffectiveDevStateMgr effectiveDevStateMgr = new EffectiveDevStateMgr();

    public DriverBase(Logger logger) {
        this.driverLogger = logger;
    }

    public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup);

    public abstract void stop();

    public abstract void join(int millis);

    public abstract List<Thread> getThreads();

    /** Throws when the driver is not running. */
    public void healthCheck() {
        if (daemonGlobals == null) {
            throw new IllegalStateException("driver not running");
        }
    }

    /** Throws when a thread of the executor has ended (e.g. after shutdown). */
    public void healthCheck(RoundRobinScheduledExecutorService executor) {
        for (Thread t : executor.getAllThreads()) {
            if (!t.isAlive()) {
                throw new IllegalStateException("executor thread not alive: " + t.getName());
            }
        }
    }

    public boolean supportPolicyAssertions() {
        return false;
    }

    /**
     * Records the door mode the assertion sets (or, when it is reset or no longer asserted, clears it)
     * for the doors it applies to, so that effectiveDevStateMgr gives it.
     */
    public void executeDevAspectStatePolicyAssertion_Door(Policy policy, PolicyActionContext context, boolean state,
            DevAspectStatePolicyAssertion assertion, SessionHolder sessionHolder, String logPrefix) {
        Set<Dev> devs = assertion.getDevExpression() != null && assertion.getDevExpression().getType() == DevExpressionType.SPECIFIC
                ? ExpressionEvaluator.getDevs(assertion.getDevExpression().getGeneralDevRestriction(), sessionHolder)
                : ExpressionEvaluator.getDevs(context, assertion.getDevExpression(), sessionHolder);
        for (Dev door : DbFacade.getDevOrMembers(devs, DevType.DOOR)) {
            if (!state || assertion.isDoorModeReset()) {
                effectiveDevStateMgr.setAssertedDoorMode(door.getUnid(), null);
            } else if (assertion.getDoorMode() != null && !assertion.getDoorMode().isEmpty()) {
                effectiveDevStateMgr.setAssertedDoorMode(door.getUnid(), CommonDoorModes.byName(assertion.getDoorMode()));
            }
            driverLogger.info(logPrefix + logPrefix(door) + "door mode asserted: " + assertion.getDoorMode()
                    + (state ? "" : " (no longer asserted)") + (assertion.isDoorModeReset() ? " (reset)" : ""));
        }
    }

    /** Like "[Door 12 Front door] ". */
    public static String logPrefix(Dev dev) {
        if (dev == null) {
            return "";
        }
        return "[" + Hibernate.getClass(dev).getSimpleName() + " " + dev.getUnid() + " " + dev.getName() + "] ";
    }

    /** Like "[DOOR 12 Front door account=3] ". */
    public static String logPrefix(EvtDevRef devRef, EvtAccountRef accountRef) {
        return "[" + devRef.getDevType() + " " + devRef.getUnid() + " " + devRef.getName()
                + (accountRef == null ? "" : " account=" + accountRef.getUnid()) + "] ";
    }

    /** An object without an account is shared by all accounts. */
    public static boolean nullAccountMeansAllAccounts(AccountLinked o) {
        return true;
    }

    public static String truncateBigPayloadsForLogging(String payload) {
        if (payload == null || payload.length() <= MAX_PAYLOAD_LOG_CHARS) {
            return payload;
        }
        return payload.substring(0, MAX_PAYLOAD_LOG_CHARS) + "... (" + payload.length() + " chars)";
    }
}
