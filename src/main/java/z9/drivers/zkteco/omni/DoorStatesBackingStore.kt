/*
 * Abstracts where per-door state is kept, so callers can read, store and drop it by door unid.
 */
package z9.drivers.zkteco.omni

/**
 * The door states of this driver, by door unid. A state read back is the state last put or
 * updated; changes to a state read from the store persist only when it is written back.
 */
interface DoorStatesBackingStore {
    operator fun get(doorUnid: Int): DoorState?
    fun contains(doorUnid: Int): Boolean
    fun put(doorState: DoorState)
    fun update(doorState: DoorState)
    fun remove(doorUnid: Int)
}
