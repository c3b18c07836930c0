// Stand-in for the host platform: the door mode in force for a door: one asserted by a policy, else
// the door's configured default.
package z9.drivers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import z9.om.dev.types.Door;
import z9.om.dev.types.DoorMode;

public class EffectiveDevStateMgr {
    private final Map<Integer, DoorMode> assertedDoorModes = new ConcurrentHashMap<>();

    /** Records the door mode a policy asserts for the door; null clears it. */
    public void setAssertedDoorMode(Integer doorUnid, DoorMode doorMode) {
        if (doorMode == null) {
            assertedDoorModes.remove(doorUnid);
        } else {
            assertedDoorModes.put(doorUnid, doorMode);
        }
    }

    public DoorMode effectiveDoorMode(Door door, DoorMode defaultDoorMode) {
        DoorMode asserted = assertedDoorModes.get(door.getUnid());
        if (asserted != null) {
            return new DoorMode(asserted);
        }
        if (door.getDoorConfig() != null && door.getDoorConfig().getDefaultDoorMode() != null) {
            return door.getDoorConfig().getDefaultDoorMode();
        }
        return defaultDoorMode;
    }
}
