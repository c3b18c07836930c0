package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.drivers.sync.SyncUpdateSpec

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

	companion object {		
		val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

		// Enables the multi-card user handling (MCU remote tags) in applyCredHolderChange.
		private var MULTI_CARD_USER_MODE_ENABLED = true
	}

	// Build first-card records for authorized users and store them in pendingFirstCardCommands
	private fun buildFirstCardRecords(
		doorState: DoorState,
		door: Door,
		session: Session,
		logPrefix: String
	) {
		val bldr = CommandBuilder(doorState.commandId, logPrefix)
		// Every first-card record targets door 1 and timezone 1.
		val doorId = 1
		val timezoneId = 1

		// Clear existing first-card records to ensure clean state
		bldr.delete(FirstCardDelete.ALL)

		// Query synced Creds to find those with first-card flag = true
		val credsNoChg = doorState.syncStateTracker.getSyncStateElements_NoChange(
			session,
			SyncObjType.CRED,
			0
		)

		var count = 0
		for (elem in credsNoChg) {
			try {
				val o = DbFacade.getNoCache(session, Cred::class.java, elem.objUnid)
				if (o == null) {
					logger.debug(logPrefix + "buildFirstCardRecords: Cred not found for objUnid=" + elem.objUnid)
					continue
				}

				val modifiers = AccessTransaction.getDoorAccessModifiers(o)
				if (modifiers.firstCredUnlock == true) {
					val firstCard = FirstCard(
						doorId,
						timezoneId,
						o.unid!!.toInt()
					)
					bldr.update(firstCard)
					count++
					logger.info(logPrefix + "buildFirstCardRecords: Added first-card record for cred unid=" + o.unid)
				}
			} catch (ex: Exception) {
				logger.warn(logPrefix + "buildFirstCardRecords: Error processing cred objUnid=" + elem.objUnid + ": " + ex.message)
			}
		}

		val firstCardCommands = bldr.build()
		// commandId is carried back to doorState only when commands were built, so numbering
		// continues from the builder.
		if (firstCardCommands.length > 0) {
			doorState.pendingFirstCardCommands = firstCardCommands
			doorState.commandId = bldr.commandId

			logger.info(logPrefix + "buildFirstCardRecords: Built " + bldr.commands.size + " first-card commands (" + count + " first-card users)")
		} else {
			// Clearing it keeps an older command set from being resent.
			doorState.pendingFirstCardCommands = null
			logger.info(logPrefix + "buildFirstCardRecords: No first-card commands to send")
		}
	}

	// MCU remote tag format: MCU:<credHolderUnid>:<cardNo>. The CredHolder element reuses this
	// format with an empty cardNo (credHolderPushedHereTag).
	private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNoHex: String?): String {
		val cardNo = cardNoHex ?: ""
		// A null cardNoHex gives "MCU:7:" for holder 7, the pushed-here tag.
		return "MCU:" + credHolderUnid + ":" + cardNo
	}

	// Parses an MCU remote tag into (CredHolder pin, cardNo); an empty cardNo becomes null.
	// Returns null for any other tag. Only the first ':' after the prefix splits pin from cardNo,
	// so a cardNo that itself contains ':' stays intact.
	private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String?>? {
		// For example, "MCU:12:AB" gives (12, "AB"), "MCU:12:" gives (12, null), and "MCU:x:AB"
		// gives null.
		if (remoteTag == null || !remoteTag.startsWith("MCU:")) return null
		val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
		if (parts.size != 2) return null
		val pin = parts[0].toIntOrNull() ?: return null
		val cardNo = parts[1].ifEmpty { null }
		return Pair(pin, cardNo)
	}

	// Reconciles a changed CredHolder element.
	//   - Holder has credentials -> settle the element locally.
	//   - No credentials, but opens the door -> push it as a device user of its own (once per batch).
	//   - Pushed here but no longer opens the door -> delete the device user with its bio data,
	//     unless a cred element still tracks the pin.
	//   - Otherwise settle locally with the pushed-here tag cleared.
	private fun applyCredHolderChange(
		doorState: DoorState,
		session: Session,
		element: SyncStateElement,
		oRaw: Any?,
		seenMulCardCredHolderUnids: MutableSet<Int>,
		revokedPinsThisBatch: MutableSet<Int>,
		taskElements: MutableList<ApiSyncTaskElement>
	) {
		// Null when missing or filtered out.
		val o: CredHolder? =
			if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw) && !skipDueToFilter(doorState, oRaw)) oRaw as CredHolder
			else null
		val pin = element.objUnid
		// Pushed-here means the element is already stored and its tag is exactly "MCU:<pin>:", the
		// empty-cardNo form. A null objUnid throws here.
		val pushedHere = element.unid != null && element.remoteTag == credHolderPushedHereTag(pin!!)
		val taskType = SyncObjType.CRED_HOLDER

		// Multi-card mode off: settle the element only.
		if (!MULTI_CARD_USER_MODE_ENABLED) {
			// With multi-card mode off, the existing pushed-here state is kept as it is.
			settleCredHolderElement(doorState, session, element, o, pushedHere)
			return
		}

		// Has credentials -> settle the element here.
		if (o != null && o.creds.isNotEmpty()) {
			settleCredHolderElement(doorState, session, element, o, pushedHere)
			return
		}

		// Opens this door with no creds -> push as a CredHolder user of its own. Only the first
		// element per holder in this batch pushes; later ones just settle.
		if (o != null && credHolderOpensDoor(doorState, o)) {
			// The add returns false when this holder was already handled in the batch, so only its
			// first element builds a push task.
			if (!seenMulCardCredHolderUnids.add(pin!!)) {
				settleCredHolderElement(doorState, session, element, o, pushedHere)
				return
			}
			// Holder's timezone slot; none available yet -> skip for now.
			val timezoneId: Int = try {
				// No schedule means slot 1. A schedule without a mapped slot goes through
				// resolveSlotForUnpushedSched.
				val sched = doorState.domain2ZkOmni.getScheduleForCredHolder(o)
				if (sched != null) doorState.timezoneSlotMap.getSlot(sched.unid!!.toInt())
					?: resolveSlotForUnpushedSched(doorState, sched, session)
				else 1
			} catch (e: UnconvertableDomainObjectException) {
				// Returning here leaves the element unsettled, so the holder is tried again in a
				// later pass.
				logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + o.unid + " opens this door, but on no timezone slot yet: " + e)
				return
			}
			logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + o.unid + " has no credentials and opens this door; pushing device user " + pin)
			val task = ApiSyncTaskElement(
				element, taskType, CredHolder::class.java, pin, o,
				SyncUpdateSpec.buildUpdate(o, credHolderPushedHereTag(pin), null)
			)
			task.apiUpdate = doorState.domain2ZkOmni.buildUserTupleForCredHolder(o, timezoneId, DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
			recordPushedPin(doorState, session, pin)
			taskElements.add(task)
			return
		}

		// Doesn't open the door. If this holder was pushed here, delete the device user.
		if (pushedHere) {
			// The pin is deleted only when no CRED element still carries it, and only once per
			// batch, since the add fails for a pin already revoked. Otherwise it falls through and
			// settles with the tag cleared.
			if (!credElementTracksPin(doorState, session, pin!!) && revokedPinsThisBatch.add(pin)) {
				logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + pin + " no longer opens this door; deleting device user " + pin)
				// A missing row deletes the element. An existing row stays tracked with its tag
				// cleared.
				val syncOp = if (o == null) SyncUpdateSpec.buildDelete(CredHolder::class.java, pin)
				else SyncUpdateSpec.buildUpdate(o, null, null)
				val task = ApiSyncTaskElement(element, taskType, CredHolder::class.java, pin, o, syncOp)
				// The pin's bio elements ride along so biometric data is removed together with the
				// device user.
				task.apiDelete = CredRevocation(pin, null, false, bioElementsForPin(doorState, session, pin))
				taskElements.add(task)
				return
			}
		}
		// Otherwise settle locally without the pushed-here tag.
		settleCredHolderElement(doorState, session, element, o, false)
	}

	private fun credHolderPushedHereTag(pin: Int): String = buildMulCardCredRemoteTag(pin, null)

	// Local-only settle for a CredHolder element: update it to the current CredHolder row (tagged
	// when pushedHere) or delete it when the row is gone.
	private fun settleCredHolderElement(
		doorState: DoorState,
		session: Session,
		element: SyncStateElement,
		fresh: CredHolder?,
		pushedHere: Boolean
	) {
		// No row and no stored element means there is nothing to delete or update.
		if (fresh == null && element.unid == null) {
			// nothing to settle
			return
		}
		z9.db.DbFacade.beginTransactionIfNotActive(session)
		val tracker = doorState.syncStateTracker
		val syncOp = if (fresh == null) {
			SyncUpdateSpec.buildDelete(CredHolder::class.java, element.objUnid)
		} else {
			SyncUpdateSpec.buildUpdate(
				fresh,
				if (pushedHere) credHolderPushedHereTag(fresh.unid!!.toInt()) else null,
				null
			)
		}
		tracker.execute(session, syncOp)
	}

	// Sets or clears this pin's pushed-here tag on its CredHolder element, keeping the element's
	// other fields.
	private fun setCredHolderElementPushedHere(
		doorState: DoorState,
		session: Session,
		pin: Int,
		pushedHere: Boolean
	) {
		val element = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, pin)
		val wantedTag = if (pushedHere) credHolderPushedHereTag(pin) else null
		// Returns when there is no element and the tag would only be cleared, or when the tag
		// already matches.
		if ((element == null && !pushedHere) || element?.remoteTag == wantedTag) return  // nothing to set or clear
		z9.db.DbFacade.beginTransactionIfNotActive(session)
		// With no element, version -1 and null objTag/remoteExtra are written.
		doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildUpdate(
			SyncObjType.CRED_HOLDER, pin, element?.objTag, element?.objVersion ?: -1, wantedTag, element?.remoteExtra
		))
	}

	// True if any CRED element on this door carries an MCU tag for this pin.
	private fun credElementTracksPin(doorState: DoorState, session: Session, pin: Int): Boolean =
		doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.CRED).any {
			parseMulCardCredRemoteTag(it.remoteTag)?.first == pin
		}

	// Builds the device-delete command for a delete task from the element's remote tag, releasing
	// the slot for slot-allocated types.
	private fun domain2ApiDelete(
		doorState: DoorState,
		oSyncTaskElement: ApiSyncTaskElement,
		session: Session
	) {
		val remoteTag = oSyncTaskElement.syncStateElement.remoteTag
		oSyncTaskElement.apiDelete = when (oSyncTaskElement.syncObjType) {
			SyncObjType.SCHED -> {
				val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					// The slot is released when the delete is built, before the device confirms
					// it.
					doorState.timezoneSlotMap.removeSchedule(oSyncTaskElement.objUnid)
					TimeZoneDelete(slot)
				} else {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: SCHED has no valid remoteTag: " + remoteTag)
					null
				}
			}
			SyncObjType.HOL -> {
				if (remoteTag == null) {
					logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL has no remoteTag")
					null
				} else {
					val dates = parseHolidayRemoteTag(remoteTag)
					if (dates.isNotEmpty()) {
						// One HolidayDelete per distinct date. Three tag entries on two dates give
						// two deletes.
						val uniqueDates = dates.map { it.first }.distinct()
						logger.info(doorState.logPrefix + "domain2ApiDelete: HOL deleting " + uniqueDates.size + " holiday dates for unid=" + oSyncTaskElement.objUnid)
						uniqueDates.map { HolidayDelete(it) }
					} else {
						logger.warn(doorState.logPrefix + "domain2ApiDelete: HOL has no valid dates in remoteTag: " + remoteTag)
						null
					}
				}
			}
			SyncObjType.HOL_TYPE -> {
				val slot = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					doorState.holTypeSlotMap.removeHolType(oSyncTaskElement.objUnid)
					logger.info(doorState.logPrefix + "domain2ApiDelete: HOL_TYPE removed slot " + slot + " for unid=" + oSyncTaskElement.objUnid)
				} else logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL_TYPE has no valid remoteTag: " + remoteTag)
				// Only the slot is released; no device command.
				null
			}
			SyncObjType.BIO_SAMPLE_DATA -> {
				// Delete derived from the bio element's remote tag; null when the tag is unusable.
				val opDelete = PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(oSyncTaskElement.syncStateElement))
				// A null from bioDeleteForRemoteTag is logged and no command is sent.
				opDelete ?: run {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: " + remoteTag)
					null
				}
			}
			SyncObjType.DATA_FORMAT -> {
				// Slot from the task's remote tag.
				val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					doorState.dataFormatSlotMap.removeFormat(oSyncTaskElement.objUnid)
					WGFormatDelete(slot)
				} else {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: DATA_FORMAT has no valid remoteTag: " + remoteTag)
					null
				}
			}
			else -> null
		}
		if (oSyncTaskElement.apiDelete == null) logger.warn(doorState.logPrefix + "domain2ApiDelete: TODO: " + oSyncTaskElement.syncObjType + " for remoteTag=" + remoteTag)
	}
}
