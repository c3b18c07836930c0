// Stand-in for the host platform: resolves a device expression to devices, loaded in the caller's session.
package z9.drivers.policy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.hibernate.Session;

import z9.db.SessionHolder;
import z9.om.dev.Dev;
import z9.om.policy.expression.DevExpression;
import z9.om.policy.expression.DevExpressionType;
import z9.om.policy.expression.GeneralDevRestriction;

public class ExpressionEvaluator {
    /** The devs the restriction names. */
    public static Set<Dev> getDevs(GeneralDevRestriction restriction, SessionHolder sessionHolder) {
        return attach(restriction == null ? Set.of() : restriction.getDevs(), sessionHolder);
    }

    /** A SPECIFIC expression gives the devs of its restriction; any other gives the context's devs. */
    public static Set<Dev> getDevs(PolicyActionContext context, DevExpression expression, SessionHolder sessionHolder) {
        if (expression != null && expression.getType() == DevExpressionType.SPECIFIC) {
            return getDevs(expression.getGeneralDevRestriction(), sessionHolder);
        }
        return attach(context.getDevs(), sessionHolder);
    }

    /** The same devs as loaded by the holder's session; a dev no longer stored is left out. */
    private static Set<Dev> attach(Collection<Dev> devs, SessionHolder sessionHolder) {
        Set<Dev> out = new LinkedHashSet<>();
        Session session = sessionHolder == null ? null : sessionHolder.getSession();
        for (Dev dev : devs) {
            Dev loaded = session == null ? dev : session.get(Dev.class, dev.getUnid());
            if (loaded != null) {
                out.add(loaded);
            }
        }
        return out;
    }
}
