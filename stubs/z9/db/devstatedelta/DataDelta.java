// Stand-in for the host platform: a free-text aspect (serial number, software version, ...).
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public class DataDelta extends DevAspectStateDelta {
    public DataDelta(DevAspect aspect, String data) {
        super(aspect.name(), data, null);
    }
}
