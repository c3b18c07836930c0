/*
 * Stores each door's state as its own distributed cache entry, keyed by a fixed prefix plus the
 * door unid.
 */
package z9.drivers.zkteco.omni

import z9.drivers.redis.DistributedCache

/** Keeps door states in a [DistributedCache], one entry per door under [key]. */
class DoorStatesBackingStoreImpl_DistributedCache(private val distributedCache: DistributedCache) : DoorStatesBackingStore {

    /**
     * The cast throws when the key holds something that is not a DoorState.
     */
    override fun get(doorUnid: Int): DoorState? = distributedCache.get(key(doorUnid)) as DoorState?

    override fun contains(doorUnid: Int): Boolean = distributedCache.containsKey(key(doorUnid))

    override fun put(doorState: DoorState) = distributedCache.put(key(doorState.doorUnid), doorState)

    /**
     * Whole entries are written, so an update is the same write as a put.
     */
    override fun update(doorState: DoorState) = put(doorState)

    override fun remove(doorUnid: Int) = distributedCache.remove(key(doorUnid))

    private fun key(doorUnid: Int) = KEY_PREFIX + doorUnid

    companion object {
        private const val KEY_PREFIX = "zkOmni.doorState."
    }
}
