// Stand-in for the host platform: an external input aspect.
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public class ExternalStateDelta extends DevAspectStateDelta {
    public ExternalStateDelta(DevAspect aspect, String state) {
        super(aspect.name(), state, null);
    }
}
