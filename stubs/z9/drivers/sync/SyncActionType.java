// Stand-in for the host platform: what a sync destination must do with an object.
package z9.drivers.sync;

public enum SyncActionType {
    INSERT,
    UPDATE,
    DELETE
}
