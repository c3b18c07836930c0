// Stand-in for the host platform: the reason a device is offline.
package z9.db.devstatedelta;

import z9.om.dev.state.CommOfflineReason;

public class CommOfflineReasonDelta extends DevAspectStateDelta {
    public CommOfflineReasonDelta(CommOfflineReason reason) {
        super("COMM_OFFLINE_REASON", reason, null);
    }
}
