// Stand-in for the host platform: the power aspect.
package z9.db.devstatedelta;

import z9.om.dev.state.PowerState;

public class PowerStateDelta extends DevAspectStateDelta {
    public PowerStateDelta(PowerState state) {
        super("POWER", state, null);
    }
}
