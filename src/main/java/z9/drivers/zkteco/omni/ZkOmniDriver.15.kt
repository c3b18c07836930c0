package z9.drivers.zkteco.omni

import org.hibernate.Session
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.dataformat.DataFormat
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.dev.types.Door
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    private var executor: RoundRobinScheduledExecutorService? = null

    // Object version recorded with the slot claimed for a sched that has not been pushed yet.
    private val SCHED_PLACEHOLDER_OBJ_VERSION = 1

    private fun resolveSlotForUnpushedSched(doorState: DoorState, sched: Sched, session: Session): Int {
        val slotMap = doorState.timezoneSlotMap
        val syncTrackerState_unpushed: SyncStateTracker = doorState.syncStateTracker

        // If the sched's SyncStateElement already persisted a slot, reuse it so the device-side
        // placeholder stays addressed by the same slot.
        val slotFromSsForSched = slotMap.parseRemoteTag(
                syncTrackerState_unpushed.getSyncStateElement_MatchingObjUnid(session, SyncObjType.SCHED, sched.unid)?.remoteTag)
        if (slotFromSsForSched != null) {
            slotMap.assignSlot(slotFromSsForSched, sched.unid)
            return slotFromSsForSched
        }

        val slot: Int
        try {
            slot = slotMap.assignNextSlot(sched.unid)
        } catch (e: MaxTimezoneSlotException) {
            // No free slot: skip this object instead of aborting the whole sync.
            logger.warn(doorState.logPrefix + "resolveSlotForUnpushedSched: " + e.message)

            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(doorState.logPrefix + "resolveSlotForUnpushedSched: sched " + sched.unid +
                " has no device timezone record yet; claiming slot " + slot + " for it so the credential" +
                " is denied rather than granted 24/7, and is corrected in place once the schedule syncs")

        // Persist the remote tag so the next call for this sched parses back to the same slot
        // (via the early-out path above) instead of claiming the next one.
        doorState.syncStateTracker.execute(session,
                SyncUpdateSpec.buildUpdate(SyncObjType.SCHED, sched.unid, null, SCHED_PLACEHOLDER_OBJ_VERSION,
                        doorState.timezoneSlotMap.createRemoteTag(slot), null))

        return slot
    }

    private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement,
            session: Session, seenMulCardCredHolderUnids: MutableSet<Int>,
            seenMulCardMainCardHolderUnids: MutableSet<Int>) {
        val domain2ZkOmni = doorState.domain2ZkOmni!!
        val apiUpdate: Any?
        when (taskElement.syncObjType) {
            SyncObjType.HOL_TYPE -> {
                val holType = taskElement.obj as HolType
                var holTypeSlot = doorState.holTypeSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                if (holTypeSlot != null) {
                    doorState.holTypeSlotMap.assignSlot(holTypeSlot, holType.unid)
                } else {
                    try {
                        holTypeSlot = doorState.holTypeSlotMap.assignNextSlot(holType.unid)
                        taskElement.syncUpdateSpec?.remoteTag =
                                doorState.holTypeSlotMap.createRemoteTag(holTypeSlot)
                    } catch (e: MaxHolTypeSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max holiday type slots exceeded")
                    }
                }
                logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE assigned slot "
                        + holTypeSlot + " for unid=" + holType.unid)
                apiUpdate = null
            }
            SyncObjType.HOL -> {
                val hol = taskElement.obj as Hol
                var holidays: List<Holiday>? = null
                try {
                    holidays = domain2ZkOmni.toHolidays(hol, doorState.holTypeSlotMap)
                    val remoteTag = createHolidayRemoteTag(holidays)
                    taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL generated "
                            + holidays.size + " holiday records for unid=" + hol.unid)
                } catch (e: SkipDomainObjectException) {
                    holidays = null
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL skipped for unid=" + hol.unid + ": " + e.message)
                }
                apiUpdate = holidays
            }
            SyncObjType.SCHED -> {
                val sched = taskElement.obj as Sched
                var timezoneId = doorState.timezoneSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                if (timezoneId != null) {
                    doorState.timezoneSlotMap.assignSlot(timezoneId, sched.unid)
                } else {
                    try {
                        timezoneId = doorState.timezoneSlotMap.assignNextSlot(sched.unid)
                        taskElement.syncUpdateSpec?.remoteTag =
                                doorState.timezoneSlotMap.createRemoteTag(timezoneId)
                    } catch (e: MaxTimezoneSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: SCHED: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
                    }
                }
                apiUpdate = domain2ZkOmni.toTimeZone(sched, timezoneId, doorState.holTypeSlotMap)
            }
            SyncObjType.CRED -> {
                val cred = taskElement.obj as Cred
                val schedForUserTimezone = domain2ZkOmni.getScheduleForCred(cred)
                var timezoneId = if (schedForUserTimezone == null)
                    1
                else
                    (doorState.timezoneSlotMap.getSlot(schedForUserTimezone.unid)
                        ?: resolveSlotForUnpushedSched(doorState, schedForUserTimezone, session))

                val credHolder = cred.credHolder
                if (MULTI_CARD_USER_MODE_ENABLED) {
                    if (credHolder == null) {
                        throw SkipDomainObjectException(
                                "multi-card-user mode does not push creds without a credHolder; " +
                                "Pin space would collide with credHolder.unid")
                    }

                    val cardPin = cred.cardPin
                    val cardNo = cardPin?.credNum
                    val isFirstNewMulCardCred =
                            !seenMulCardCredHolderUnids.contains(credHolder.unid)
                    val isMainCard = cardNo != null &&
                            !seenMulCardMainCardHolderUnids.contains(credHolder.unid)
                    val mulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(cred, credHolder,
                            isFirstNewMulCardCred, isMainCard, timezoneId,
                            DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
                    seenMulCardCredHolderUnids.add(credHolder.unid)
                    if (isMainCard) {
                        // only one card can be designated the main card
                        seenMulCardMainCardHolderUnids.add(credHolder.unid)
                    }

                    taskElement.syncUpdateSpec?.remoteTag =
                            buildMulCardCredRemoteTag(credHolder.unid, cardNo?.toString(16))
                    recordPushedPin(doorState, session, credHolder.unid)

                    if (mulCardCredApiUpdate.userTuple == null &&
                            mulCardCredApiUpdate.mulCardUser == null) {
                        apiUpdate = null

                        // Nothing to push for this cred; record its sync state right away.
                        DbFacade.beginTransactionIfNotActive(session)
                        taskElement.syncUpdateSpec?.let {
                            doorState.syncStateTracker.execute(session, it)
                        }
                    } else {
                        apiUpdate = mulCardCredApiUpdate
                    }
                } else {
                    val tuple = domain2ZkOmni.toUserTuple(cred, timezoneId,
                            DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
                    apiUpdate = tuple
                    recordPushedPin(doorState, session, cred.unid)
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                val bioSampleData = taskElement.obj as BioSampleData
                val format = bioSampleData.sample?.format
                when (format) {
                    BioFormat.ZKBIOPROX_4096_BASE64,
                    BioFormat.ZKBIOPROX_16384_BASE64 ->
                        apiUpdate = domain2ZkOmni.toBioData(bioSampleData)
                    BioFormat.ZK_TEMPLATE_V10 ->
                        apiUpdate = domain2ZkOmni.toTemplateV10(bioSampleData)
                    else ->
                        // Any other or missing format is sent as a BioPhoto
                        apiUpdate = domain2ZkOmni.toBioPhoto(bioSampleData)
                }
            }
            SyncObjType.DATA_FORMAT -> {
                val binaryFormat = taskElement.obj as? BinaryFormat
                if (binaryFormat != null &&
                        DbFacade.allDataLayoutsDisabled(binaryFormat as DataFormat)) {
                    if (doorState.dataFormatSlotMap.parseRemoteTag(
                                    taskElement.syncStateElement.remoteTag) != null) {
                        // Device already has a slot for this format.
                        throw SkipDomainObjectException("all data layouts disabled")
                    }
                    // Device doesn't have it and we'll never push it.
                    doorState.syncStateTracker.execute(session,
                            SyncUpdateSpec.buildUpdate(binaryFormat as IntUnique?, null, null))
                    apiUpdate = null
                } else if (binaryFormat != null) {
                    var formatSlot = doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                    if (formatSlot != null) {
                        doorState.dataFormatSlotMap.assignSlot(formatSlot, binaryFormat.unid)
                    } else {
                        try {
                            formatSlot = doorState.dataFormatSlotMap.assignNextSlot(binaryFormat.unid)
                            taskElement.syncUpdateSpec?.remoteTag =
                                    doorState.dataFormatSlotMap.createRemoteTag(formatSlot)
                        } catch (e: MaxDataFormatSlotException) {
                            logger.warn(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: " + e.message)
                            throw SkipDomainObjectException(e.message ?: "Max data format slots exceeded")
                        }
                    }
                    apiUpdate = domain2ZkOmni.toWGFormat(binaryFormat, formatSlot)
                } else {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: not a BinaryFormat, skipping")
                    apiUpdate = null
                }
            }
            else -> apiUpdate = null
        }
        taskElement.apiUpdate = apiUpdate

        if (taskElement.apiUpdate == null) {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType
                    + ": no apiUpdate")
        } else {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType
                    + ": " + taskElement.apiUpdate)
        }
    }

    private fun getServerName(): String {
        val evtNodeRef = daemonGlobals.evtNodeRef
        return evtNodeRef?.name ?: SoftwareVersion.PRODUCT
    }

    private fun generateRegistryCode(door: Door): String {
        // Generate deterministic registry code from door serial number hash
        val serialNumber = requireNotNull(door.externalId) { "Door externalId is null" }
        return Integer.toString(serialNumber.hashCode(), 16)
    }

    private fun generateSessionId(doorState: DoorState): String {
        // Generate session ID as reversed serial number
        val serialNumber = doorState.doorRef.externalId
        return serialNumber.reversed()
    }

    fun onDbChanges(changes: List<DbChange>) {
        executor?.submit(null, DbChangesRunnable(changes))
    }

    inner class DbChangesRunnable(changes: List<DbChange>) : Runnable {

        private val changes: List<DbChange> = changes

        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {

            this@ZkOmniDriver.onDbChanges_CorrectThread(changes)
        }
    }

    companion object {

        /**
         * Enables multi-card user mode: creds are pushed per CredHolder, and the
         * CredHolder's unid is used as the device PIN.
         */
        private var MULTI_CARD_USER_MODE_ENABLED = true

        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

    }
}
