// Stand-in for the host platform: the door mode the device reports, with its event.
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.types.DoorMode;
import z9.util.Logging;

public class DoorModeDelta extends DevAspectStateDelta {
    public DoorModeDelta(DoorMode doorMode, EvtBuilder evtBuilder) {
        super("DOOR_MODE", doorMode.getName() != null ? doorMode.getName() : Logging.doorModeToString(doorMode), evtBuilder);
    }
}
