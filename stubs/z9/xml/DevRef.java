// Stand-in for the host platform: a printable reference to a device (for log lines and messages).
package z9.xml;

import z9.om.dev.Dev;

public class DevRef {
	private final String kind;
	private final Integer unid;
	private final String name;
	private final String externalId;

	public DevRef(Dev dev) {
		this("Dev", dev);
	}

	protected DevRef(String kind, Dev dev) {
		this.kind = kind;
		this.unid = dev == null ? null : dev.getUnid();
		this.name = dev == null ? null : dev.getName();
		this.externalId = dev == null ? null : dev.getExternalId();
	}

	@Override
	public String toString() {
		return kind + "[unid=" + unid + ", name=" + name + ", externalId=" + externalId + "]";
	}
}
