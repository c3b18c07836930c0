/*
 * Holds the per-door runtime state of the driver: identity refs built from the Door, slot and
 * group maps, command sequencing and session fields, and single-slot pending commands that other
 * code sets and clears. Several helper objects sit behind getters that rebuild them whenever their
 * backing field is null, so callers always get an instance. Rejection bookkeeping is kept per
 * (object type, unid) and locks on the map itself. The time zone converter can be swapped at
 * runtime through refreshTimeZone.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable
import java.util.Collections
import java.util.TimeZone

import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtPartitionRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.util.TimeZones

class DoorState(door: Door) : Serializable {

	val doorRef = EvtDevRef(door)
	val doorUnid = doorRef.unid
	val accountRef: EvtAccountRef? = door.account?.let { EvtAccountRef(it) }
	val accountUnid: Int? = door.account?.unid
	val partitionRef: EvtPartitionRef? = door.partition?.let { EvtPartitionRef(it) }

	val logPrefix: String = DriverBase.logPrefix(door)
	/**
	 * A null disableEncryption in the door config falls back to the driver-wide default.
	 */
	val doorDisableEncryption = door.doorConfig.disableEncryption ?: ZkOmniDriver.doorDisableEncryptionDefault

	var syncStateTracker = SyncStateTracker(SyncDestinationType.DEV, doorRef.unid.toString(), accountUnid, ZkOmniDriver.syncStateTrackerDevPlatform, logPrefix)
	/**
	 * This is the only way to replace the converter, because its setter is private. Being
	 * volatile, other threads see the new instance once it is assigned.
	 */
	fun refreshTimeZone(door: Door) {
		domain2ZkOmni = Domain2ZkOmni(logPrefix, doorRef, deviceTimeZone(door))
	}
	@Volatile
	var domain2ZkOmni = Domain2ZkOmni(logPrefix, doorRef, deviceTimeZone(door))
		private set
	val timezoneSlotMap = TimezoneSlotMap(logPrefix)
	val holTypeSlotMap = HolTypeSlotMap(logPrefix)
	val credHolderTypeGroupMap = CredHolderTypeGroupMap(logPrefix)
	val dataFormatSlotMap = DataFormatSlotMap(logPrefix)
	var registryCode: String? = null
	var sessionId: String? = null
	var commandId: Int = 1

	var firmwareVersion: String? = null
	var newVfStyles: String? = null

	var lastWarnedDeviceModelMismatch: String? = null

	/**
	 * Single-slot pending device control command.
	 */
	@Volatile var pendingControlDeviceCommand: ControlDeviceCommand? = null

	private var staticStateQueue: DoorStaticStateQueue? = DoorStaticStateQueue()

	/**
	 * Rebuilds an empty queue whenever the backing field is null, so this never returns null.
	 */
	val staticState: DoorStaticStateQueue
		get() = staticStateQueue ?: DoorStaticStateQueue().also { staticStateQueue = it }

	private var doorModeConfirmationOrNull: DoorModeConfirmation? = DoorModeConfirmation()

	val doorModeConfirmation: DoorModeConfirmation
		get() = doorModeConfirmationOrNull ?: DoorModeConfirmation().also { doorModeConfirmationOrNull = it }

	private var expectedDeviceEventsOrNull: ExpectedDeviceEvents? = ExpectedDeviceEvents()

	val expectedDeviceEvents: ExpectedDeviceEvents
		get() = expectedDeviceEventsOrNull ?: ExpectedDeviceEvents().also { expectedDeviceEventsOrNull = it }

	@Volatile var pendingUpgradeCommand: UpgradeCommand? = null
	@Volatile var lastIssuedUpgradeCommand: UpgradeCommand? = null
	@Volatile var lastIssuedUpgradeVersionNumber: String? = null
	@Volatile var pendingGetOptionsCommand: GetOptionsCommand? = null
	@Volatile var pendingSetOptionsCommand: SetOptionsCommand? = null
	@Volatile var pendingMultiMCardCommands: String? = null

	@Volatile var pendingFirstCardCommands: String? = null

	@Volatile var userReconcilePending: Boolean = false

	@Volatile var pendingReconcileCommands: String? = null

	var pushedPinsTracker: SyncStateTracker? = null

	/** Created lazily as a synchronized set; see [untrackedCommandIds]. */
	private var untrackedCommandIdSet: MutableSet<Int>? = null

	/** See [RejectionState]. Created lazily; see [rejections]. */
	private var rejectionsByObj: MutableMap<Pair<SyncObjType, Int>, RejectionState>? = null

	/**
	 * Creation is guarded by this object's monitor so two threads cannot build separate sets. The
	 * returned set is synchronized for single calls, but iterating it still needs a manual lock on
	 * the set.
	 */
	fun untrackedCommandIds(): MutableSet<Int> = synchronized(this) {
		untrackedCommandIdSet ?: Collections.synchronizedSet(HashSet<Int>()).also { untrackedCommandIdSet = it }
	}

	/**
	 * The lock on this only covers lazy creation. The returned LinkedHashMap is not synchronized
	 * itself, so every use below holds the map's own monitor.
	 */
	private val rejections get(): MutableMap<Pair<SyncObjType, Int>, RejectionState> = synchronized(this) {
		rejectionsByObj ?: LinkedHashMap<Pair<SyncObjType, Int>, RejectionState>().also { rejectionsByObj = it }
	}

	var lastPing: Long? = null

	val syncUpdateSpecsByCommandId = mutableMapOf<Int, SyncUpdateSpec>()

	/**
	 * Returns true if the object is parked for rejection at exactly this version.
	 */
	fun isParkedForRejection(objType: SyncObjType, objUnid: Int, objVersion: Int?): Boolean = synchronized(rejections) {
		val r = rejections[objType to objUnid] ?: return false
		r.parked && r.objVersion == objVersion
	}

	/**
	 * Records a rejection for (objType, objUnid). The attempt count is reset when objVersion
	 * changes. Returns true only on the call that parks the object after [maxAttempts] attempts.
	 */
	fun noteRejection(
		objType: SyncObjType,
		objUnid: Int,
		objVersion: Int?,
		returnValue: Int,
		maxAttempts: Int
	): Boolean = synchronized(rejections) {
		val r = rejections.getOrPut(objType to objUnid) { RejectionState() }
		// A new version discards the old count and unparks. For example, with maxAttempts 3 at one
		// version, calls one and two return false, call three parks and returns true, and later
		// calls return false because the entry is already parked.
		if (r.objVersion != objVersion) {
			r.attempts = 0
			r.parked = false
			r.objVersion = objVersion
		}
		r.attempts++
		r.lastReturnValue = returnValue
		if (r.parked || r.attempts < maxAttempts) false else { r.parked = true; true }
	}

	/**
	 * Once the entry is removed, the next noteRejection for this object starts again from one
	 * attempt.
	 */
	fun clearRejection(objType: SyncObjType, objUnid: Int) { synchronized(rejections) { rejections.remove(objType to objUnid) } }
	fun clearAllRejections() { synchronized(rejections) { rejections.clear() } }

	data class RejectionState(
		var attempts: Int = 0,
		var lastReturnValue: Int = 0,
		var objVersion: Int? = null,
		var parked: Boolean = false
	) : Serializable {
		companion object { private const val serialVersionUID: Long = 1L }
	}

	companion object {
		private const val serialVersionUID: Long = 1L

		/** The door's schedule evaluation time zone, honouring its ignore-daylight-savings flag. */
		fun deviceTimeZone(door: Door): TimeZone =
			TimeZones.toSchedEvaluationTimeZone(
				DbFacade.getTimeZone(door, DateTimeZone.getDefault().id),
				door.ignoreDaylightSavings == true,
			).toTimeZone()
	}
}
