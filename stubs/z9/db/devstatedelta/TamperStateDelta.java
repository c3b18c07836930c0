// Stand-in for the host platform: the primary tamper aspect, or a named one.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;
import z9.om.dev.state.TamperState;

public class TamperStateDelta extends DevAspectStateDelta {
    public TamperStateDelta(TamperState state) {
        super("TAMPER", state, null);
    }

    public TamperStateDelta(DevAspect aspect, TamperState state) {
        super(aspect.name(), state, null);
    }
}
