package z9.drivers.zkteco.omni

import io.javalin.http.Context
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioSampleData
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver() : DriverBase() {

	companion object {
		private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI

		// When enabled, a device user is a CredHolder; otherwise it is a single Cred.
		private var MULTI_CARD_USER_MODE_ENABLED = true
	}

	/**
	 * The only device type (push protocol mode) this driver implements: access control.
	 */
	private val DEVICE_TYPE_ACC = "acc"

	/**
	 * Unsupported protocol modes already reported, by device serial number, so each is reported once.
	 */
	@GuardedBy("unsupportedModeReported")
	private val unsupportedModeReported: MutableMap<String, String> = HashMap()

	/**
	 * How many times the device may reject a pushed record before it is parked.
	 */
	private val MAX_REJECTED_ATTEMPTS = 3

	/**
	 * Whether a credential should open this door: it must pass the sync filters, have a credential
	 * number of at most 64 bits, and be granted access to the door.
	 */
	private fun credOpensDoor(doorState: DoorState, cred: Cred): Boolean {
		// The filters run first, so a credential they exclude is never checked for a grant.
		if (!doorState.syncStateTracker.passesFilters(cred) || skipDueToFilter(doorState, cred)) return false
		// credential numbers wider than 64 bits are not loaded onto the device
		val credNum = cred.cardPin?.credNum
		// bitLength counts bits without the sign, so 2^64 - 1 (64 bits) is kept and 2^64 (65 bits)
		// is dropped.
		if (credNum != null && credNum.bitLength() > java.lang.Long.SIZE) return false
		return doorState.domain2ZkOmni.grantsDoorAccess(cred)
	}

	/**
	 * Whether a device user should open this door.
	 *
	 * In per-Cred mode, the user is one credential, and this is just [credOpensDoor].
	 *
	 * In multi-card mode the user is the credential's CredHolder, which opens the door if any of
	 * its credentials does.
	 */
	private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
		if (!MULTI_CARD_USER_MODE_ENABLED) return credOpensDoor(doorState, cred)
		// In multi-card mode, a credential with no CredHolder never opens the door.
		val credHolder = cred.credHolder ?: return false
		return credHolderOpensDoor(doorState, credHolder)
	}

	/**
	 * Whether a CredHolder should open this door: any of its credentials other than
	 * [excludingCredUnid] opens it, or, when it has no such credential, the holder itself passes
	 * the filters and is granted access.
	 */
	private fun credHolderOpensDoor(
		doorState: DoorState,
		credHolder: CredHolder,
		excludingCredUnid: Int? = null
	): Boolean {
		// With the default null, only credentials whose unid is null are dropped, so normally
		// every credential is checked.
		val wildCreds = credHolder.creds.filter { it.unid != excludingCredUnid }
		// A holder with no other credentials is judged on its own filters and grant.
		if (wildCreds.isEmpty()) {
			return doorState.syncStateTracker.passesFilters(credHolder)
					&& !skipDueToFilter(doorState, credHolder)
					&& doorState.domain2ZkOmni.credHolderGrantsDoorAccess(credHolder)
		}
		return wildCreds.any { credOpensDoor(doorState, it) }
	}

	/**
	 * Whether the device user with this pin is still authorized on this door, looked up in the
	 * current database; a user whose CredHolder or Cred no longer exists is not authorized.
	 */
	private fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
		return if (MULTI_CARD_USER_MODE_ENABLED) {
			// The device pin is used as the unid of a CredHolder in multi-card mode, or of a Cred
			// otherwise.
			val holder = session.get(CredHolder::class.java, pin) ?: return false
			credHolderOpensDoor(doorState, holder)
		} else {
			val cred = session.get(Cred::class.java, pin) ?: return false
			credOpensDoor(doorState, cred)
		}
	}

	/**
	 * Every sync state element of a biometric row whose remote tag belongs to this pin.
	 */
	private fun bioElementsForPin(doorState: DoorState, session: Session, pin: Int): List<SyncStateElement> {
		// This loads every biometric element of the door and filters them in memory, so the cost
		// grows with the door's biometric count.
		return doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA)
				.filter { PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin }
	}

	/** The element's remote tag, or its remote extra when it has none. */
	private fun bioRemoteTagOf(element: SyncStateElement) = element.remoteTag ?: element.remoteExtra

	/**
	 * The tracker of the device pins this driver has pushed to this door, opened on first use and
	 * kept on the door state.
	 */
	private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker {
		// The tracker is opened once, with the first session passed, and then reused for the door
		// state's lifetime.
		var tracker = doorState.pushedPinsTracker
		if (tracker != null) return tracker
		tracker = SyncStateTracker(
			SyncDestinationType.DEV, "serialNumber:${doorState.doorRef.externalId}",
			doorState.accountUnid, syncStateTrackerDevPlatform,
			doorState.logPrefix
		)
		tracker.open(session)
		doorState.pushedPinsTracker = tracker
		return tracker
	}

	/**
	 * The sync object type of a device pin: CredHolder in multi-card mode, otherwise Cred.
	 */
	private fun devicePinObjType(): SyncObjType =
		if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

	/**
	 * Records a pin pushed to this door, unless it is already tracked.
	 */
	private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
		val tracker = pushedPinsTracker(doorState, session)
		// An already tracked pin returns here, so each pin gets one element.
		if (tracker.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) return
		// The update writes to the database, so a transaction must be active first.
		DbFacade.beginTransactionIfNotActive(session)
		tracker.execute(
			session,
			SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null)
		)
	}

	/**
	 * Whether biometric data must be skipped because its credential is disabled or expired, or its
	 * device user does not open this door.
	 */
	private fun skipBioWithoutDeviceAccess(doorState: DoorState, obj: Any?): Boolean {
		// Non-biometric objects return false, so this check only ever skips biometrics.
		val bio = obj as? BioSampleData ?: return false
		val cred = bio.sample?.cred
		if (cred != null) {
			// Biometric data is kept only when its credential is valid and its device user opens
			// the door.
			if (doorState.domain2ZkOmni.getCredValidity(cred) && deviceUserOpensDoor(doorState, cred)) return false
			if (logger.isDebugEnabled) {
				logger.debug(
					"${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${bio.unid}: its " +
					"credential is disabled or expired, or its device user has no access to this door"
				)
			}
			return true
		}
		// biometric data without a credential is not skipped
		return false
	}

	/**
	 * For a disabled or expired credential, adds deletes of its synced biometric data to
	 * [taskElements]; a device row still held by another live biometric is left on the device.
	 */
	private fun addBioDeletesForInvalidCred(
		doorState: DoorState, session: Session, cred: Cred, taskElements: MutableList<ApiSyncTaskElement>
	) {
		// A valid credential's biometrics are left alone.
		if (doorState.domain2ZkOmni.getCredValidity(cred)) return
		// The unchecked cast lets the BioSampleData class be passed where a Class<Any> is taken.
		@Suppress("UNCHECKED_CAST")
		val doTypeClass = BioSampleData::class.java as Class<Any>
		val owned = cred.bioSamples.mapNotNull { it.data }
		for (bio in owned) {
			// A biometric with no sync element was never pushed, so there is nothing to delete.
			val element = doorState.syncStateTracker
				.getPrimarySyncStateElement(session, SyncObjType.BIO_SAMPLE_DATA, bio.unid) ?: continue
			// a device row still held by another live biometric stays on the device
			if (settleBioDeleteSharingDeviceRow(doorState, session, element)) continue
			val element0 = ApiSyncTaskElement(
				element, SyncObjType.BIO_SAMPLE_DATA, doTypeClass, element.objUnid, null,
				SyncUpdateSpec.buildDelete(doTypeClass, element.objUnid)
			)
			domain2ApiDelete(doorState, element0, session)
			// The element is queued only when a device delete was built for it.
			if (element0.apiDelete != null) {
				logger.info(
					"${doorState.logPrefix}addBioDeletesForInvalidCred: credential ${cred.unid} is disabled " +
					"or expired; deleting biometric ${bioRemoteTagOf(element)} from the device"
				)
				taskElements.add(element0)
			}
		}
	}

	/**
	 * Another biometric of the same device user that still belongs on this door and maps to the
	 * same device row as [element], if any.
	 */
	private fun liveBioSharingDeviceRow(
		doorState: DoorState, session: Session, element: SyncStateElement
	): BioSampleData? {
		val tag = bioRemoteTagOf(element) ?: return null
		// With no tag or no pin, null is returned, so the caller goes on with the normal device
		// delete.
		val pin = PinRevocation.pinOfBioRemoteTag(tag) ?: return null
		// This searches every credential of the pin's CredHolder in multi-card mode, otherwise the
		// single Cred.
		val wildCreds = if (MULTI_CARD_USER_MODE_ENABLED)
			session.get(CredHolder::class.java, pin)?.creds ?: emptySet()
		else listOfNotNull(session.get(Cred::class.java, pin))
		return wildCreds.asSequence()
			.flatMap { wild -> wild.bioSamples.asSequence() }
			.mapNotNull { it.data }
			.firstOrNull { other ->
				other.unid != element.objUnid
					&& doorState.syncStateTracker.passesFilters(other)
					&& !skipDueToFilter(doorState, other)
					&& !skipBioWithoutDeviceAccess(doorState, other)
					&& buildBioSampleDataRemoteTag(other) == tag
			}
	}

	/**
	 * When the element's device row is still held by a live biometric, drops only the element from
	 * the sync state and leaves the row on the device; returns whether it did so.
	 */
	private fun settleBioDeleteSharingDeviceRow(
		doorState: DoorState, session: Session, element: SyncStateElement
	): Boolean {
		// Returns false so the normal delete path handles the element.
		if (element.unid == null) return false
		val other = liveBioSharingDeviceRow(doorState, session, element) ?: return false
		logger.info(
			"${doorState.logPrefix}settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} " +
			"is coming off this door, but its device row ${bioRemoteTagOf(element)} holds " +
			"BioSampleData ${other.unid}, which stays; leaving the row on the device"
		)
		DbFacade.beginTransactionIfNotActive(session)
		// Only the sync element is dropped and no device command is built, so the row stays for
		// the other biometric.
		doorState.syncStateTracker
			.execute(session, SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid))
		return true
	}

	/**
	 * Handles a queried device table. For the user table, queues device-side deletes of the users
	 * this driver pushed that the door no longer authorizes; other tables are ignored.
	 */
	private fun doHandlePostQueryData_TableData(ctx: Context, session: Session, doorState: DoorState, logPrefix: String, tableName: String) {
		val body = ctx.body()
		val fileSize = body.length
		// Other tables are still answered with 200, so the upload is acknowledged.
		if (tableName != "user") {
			logger.warn("${logPrefix}doHandlePostQueryData_TableData: table $tableName was not queried by this driver; ignoring $fileSize bytes")
			ctx.status(200).result("OK")
			return
		}

		val rows = PinRevocation.parseDeviceUserRows(body)
		// the pins this driver has sent this door
		val pushedPins = pushedPinsTracker(doorState, session)
		// A pin is removed only when this driver pushed it and the door no longer authorizes it,
		// so device users added some other way stay.
		val toRemove = PinRevocation.pinsToRemove(
			rows,
			{ pin -> pushedPins.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null },
			{ pin -> deviceUserAuthorized(doorState, session, pin) }
		)

		logger.info(
			"${logPrefix}doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/${ctx.queryParam("packcnt")} " +
			"holds ${rows.size} device user(s); removing the ${toRemove.size} this driver pushed that the door no longer authorizes: $toRemove"
		)

		if (!toRemove.isEmpty()) {
			// Command ids continue from the door's counter, and the next free id is stored back
			// afterwards.
			val cb = CommandBuilder(doorState.commandId, logPrefix)
			for (pin in toRemove) PinRevocation.deleteUser(
				cb, pin, MULTI_CARD_USER_MODE_ENABLED,
				PinRevocation.untrackedBioDeletes(pin)
			)
			// these commands are not tracked in the sync state
			for (cmd in cb.commands) doorState.untrackedCommandIds().add(cmd.commandId)
			// New commands are appended, not replaced, so commands from several packages build up.
			// A null value counts as empty.
			doorState.pendingReconcileCommands = (doorState.pendingReconcileCommands ?: "") + cb.build()
			doorState.commandId = cb.commandId
		}

		// The count covers only the rows of this package.
		ctx.status(200).result("user=${rows.size}")
	}

	/**
	 * Reports, once per device serial number and requested mode, a device asking for a protocol
	 * mode this driver does not implement, and saves an Evt when the door is known.
	 */
	private fun reportUnsupportedProtocolMode(
		session: Session, door: Door?, logPrefix: String, serialNumber: String, deviceType: String,
		pushVer: String?, context: String
	) {
		// The map is a HashMap shared by request threads, so it is read and written under its own
		// lock. It keeps only the last mode per serial, so a device asking for mode A, then B,
		// then A is reported three times.
		synchronized(unsupportedModeReported) {
			if (unsupportedModeReported[serialNumber] == deviceType) {
				return
			}
			unsupportedModeReported[serialNumber] = deviceType
		}
		logger.warn(
			"$logPrefix$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, but this driver only " +
			"implements the access-control push protocol (DeviceType=$DEVICE_TYPE_ACC); refusing the session"
		)
		// An unknown door is only logged.
		if (door == null) return
		// A failed Evt save is only logged, so the caller goes on.
		try {
			dbFacade.saveEvt(
				logPrefix, session,
				EvtBuilder(EvtCode.EXTERNAL)
					.evtDevRef(EvtDevRef(door as Dev))
					.data(
						"Omni device requested unsupported protocol mode DeviceType=$deviceType" +
						(if (pushVer == null) "" else " pushver=$pushVer") +
						"; this driver requires DeviceType=$DEVICE_TYPE_ACC. The device will not sync until it " +
						"completes the access-control handshake."
					)
			)
		} catch (ex: Exception) {
			logger.warn("${logPrefix}reportUnsupportedProtocolMode: could not save the Evt: $ex", ex)
		}
	}

	private fun zkOmniReturnCodeText(returnValue: Int): String {
		// Unknown codes show only the number.
		return when (returnValue) {
			-1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
			-629 -> "return=$returnValue (incorrect table name)"
			-30 -> "return=$returnValue (biometric data rejected)"
			else -> "return=$returnValue"
		}
	}

	/**
	 * Saves an Evt telling that the device kept rejecting a record and it is no longer re-sent.
	 */
	private fun raiseRejectionParkedEvt(
		session: Session, door: Door, doorState: DoorState, logPrefix: String, spec: SyncUpdateSpec,
		returnValue: Int
	) {
		try {
			dbFacade.saveEvt(
				logPrefix, session,
				EvtBuilder(EvtCode.EXTERNAL)
					.evtDevRef(EvtDevRef(door as Dev))
					.data(
						"Omni device rejected ${spec.objType} ${spec.objUnid} with " +
						"${zkOmniReturnCodeText(returnValue)} after $MAX_REJECTED_ATTEMPTS " +
						"attempts; it will not be re-sent until it changes or the door is resynced"
					)
			)
		} catch (ex: Exception) {
			logger.warn("${logPrefix}raiseRejectionParkedEvt: could not save the Evt: $ex", ex)
		}
	}

}
