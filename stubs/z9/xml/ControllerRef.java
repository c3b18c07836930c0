// Stand-in for the host platform: a printable reference to a controller (for log lines and messages).
package z9.xml;

import z9.om.dev.types.Controller;

public class ControllerRef extends DevRef {
	public ControllerRef(Controller controller) {
		super("Controller", controller);
	}
}
