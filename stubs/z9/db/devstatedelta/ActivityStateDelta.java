// Stand-in for the host platform: an activity aspect (door open, door unlocked, ...).
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

public class ActivityStateDelta extends DevAspectStateDelta {
    public ActivityStateDelta(DevAspect aspect, ActivityState state) {
        super(aspect.name(), state, null);
    }
}
