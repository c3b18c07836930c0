// Stand-in for the host platform: an object identified by an integer unid.
package z9.om;

public interface IntUnique {
	Integer getUnid();
}
