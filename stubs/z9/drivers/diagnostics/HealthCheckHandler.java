// Stand-in for the host platform: answers health-check requests and tells whether they still arrive.
package z9.drivers.diagnostics;

import org.apache.logging.log4j.Logger;

public class HealthCheckHandler {
    /** A request within this time counts as recent. */
    private static final long RECENT_MS = 5 * 60 * 1000L;

    private volatile long lastHandledMs;

    /** @return the HTTP status to answer with */
    public int handleGetHealthCheck(Logger logger) {
        lastHandledMs = System.currentTimeMillis();
        if (logger.isDebugEnabled()) {
            logger.debug("handleGetHealthCheck: OK");
        }
        return 200;
    }

    /** Whether a health-check request reached this handler recently. */
    public boolean handlingGetHealthCheck() {
        return lastHandledMs != 0 && System.currentTimeMillis() - lastHandledMs < RECENT_MS;
    }
}
