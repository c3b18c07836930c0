// Stand-in for the host platform: a serializable reference to the partition an event belongs to.
package z9.om.evt;

import java.io.Serializable;

import z9.om.Partition;

public class EvtPartitionRef implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Integer unid;
	private final String name;

	public EvtPartitionRef(Partition partition) {
		unid = partition.getUnid();
		name = partition.getName();
	}

	public Integer getUnid() { return unid; }

	@Override
	public String toString() { return "EvtPartitionRef[unid=" + unid + ", name=" + name + "]"; }
}
