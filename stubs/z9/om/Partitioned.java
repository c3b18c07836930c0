// Stand-in for the host platform: an object that belongs to a partition (null: no partition).
package z9.om;

public interface Partitioned {
	Partition getPartition();
}
