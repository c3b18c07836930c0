// Stand-in for the host platform: a printable reference to a door (for log lines and messages).
package z9.xml;

import z9.om.dev.types.Door;

public class DoorRef extends DevRef {
	public DoorRef(Door door) {
		super("Door", door);
	}
}
