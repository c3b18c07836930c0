// Stand-in for the host platform: the kind of a row change handed to a driver.
package z9.db;

public enum DbChangeOp {
    INSERT,
    UPDATE,
    DELETE
}
