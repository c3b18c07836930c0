// Stand-in for the host platform: Hibernate property names of entity properties, for Criteria queries.
package z9.om;

public class ObjPropertyAuto {
	private final String propertyName;

	private ObjPropertyAuto(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyName() { return propertyName; }

	public static class Door {
		public static final ObjPropertyAuto devPlatform = new ObjPropertyAuto("devPlatform");
		public static final ObjPropertyAuto enabled = new ObjPropertyAuto("enabled");
		public static final ObjPropertyAuto devMod = new ObjPropertyAuto("devMod");
	}

	public static class Controller {
		public static final ObjPropertyAuto devMod = new ObjPropertyAuto("devMod");
	}
}
