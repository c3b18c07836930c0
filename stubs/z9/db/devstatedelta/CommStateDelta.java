// Stand-in for the host platform: the communication aspect, optionally with the event to save when
// it changes.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;

public class CommStateDelta extends DevAspectStateDelta {
    public CommStateDelta(CommState state) {
        super("COMM", state, null);
    }

    public CommStateDelta(CommState state, EvtBuilder evtBuilder) {
        super("COMM", state, evtBuilder);
    }
}
