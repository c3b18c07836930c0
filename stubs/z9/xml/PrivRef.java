// Stand-in for the host platform: a printable reference to a privilege (for log lines and messages).
package z9.xml;

import z9.om.cred.priv.Priv;

public class PrivRef {
	private final Integer unid;
	private final String name;

	public PrivRef(Priv priv) {
		this.unid = priv == null ? null : priv.getUnid();
		this.name = priv == null ? null : priv.getName();
	}

	@Override
	public String toString() {
		return "Priv[unid=" + unid + ", name=" + name + "]";
	}
}
