// Stand-in for the host platform: a serializable reference to the account an event belongs to.
package z9.om.evt;

import java.io.Serializable;
import java.util.Objects;

import z9.om.Account;

public class EvtAccountRef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Integer unid;
	private final String name;

	public EvtAccountRef(Account account) {
		unid = account.getUnid();
		name = account.getName();
	}

	public Integer getUnid() { return unid; }

	@Override
	public boolean equals(Object o) {
		return o instanceof EvtAccountRef && Objects.equals(unid, ((EvtAccountRef) o).unid) && Objects.equals(name, ((EvtAccountRef) o).name);
	}

	@Override
	public int hashCode() { return Objects.hash(unid, name); }

	@Override
	public String toString() { return "EvtAccountRef[unid=" + unid + ", name=" + name + "]"; }
}
