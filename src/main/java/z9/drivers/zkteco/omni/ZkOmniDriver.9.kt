package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.eclipse.jetty.http.HttpStatus
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/**
 * Driver for ZK Omni devices. Each device poll (GET) gets exactly one reply: a single pending
 * one-shot command, a prebuilt payload, a batch built from sync state, or a plain "OK".
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase()
{
    /**
     * Empty, so every sync object type falls back to -1 when its change limit is looked up below.
     */
    private val maxChanges: Map<SyncObjType, Int> = mapOf()
    /**
     * Order matters: task elements, and therefore device commands, follow this order. CRED_HOLDER
     * runs before CRED, so the batch sets it fills are already populated when creds are converted.
     */
    private val syncObjTypes: Array<SyncObjType> =
        arrayOf(
            SyncObjType.DATA_LAYOUT,
            SyncObjType.SCHED_REF,
            SyncObjType.BIO_SAMPLE_DATA,
            SyncObjType.CRED_HOLDER,
            SyncObjType.CRED,
            SyncObjType.PRIV,
            SyncObjType.HOL,
            SyncObjType.SCHED
        )
    /**
     * Bio sample sub types sent to the device. An object with another sub type is skipped without
     * conversion. Objects with no sub type are not affected.
     */
    private val syncObjSubTypes: Set<SyncObjSubType> =
        setOf(
            SyncObjSubType.TEMPLATE_V10,
            SyncObjSubType.BIO_PHOTO,
            SyncObjSubType.BIO_DATA_13773
        )

    /**
     * Checked in fixed priority order: GetOptions, SetOptions, static state, ControlDevice,
     * upgrade, multi-card, first-card, reconcile, then sync state. The first one pending is
     * consumed and answered alone. Regular sync only runs when none of them is pending.
     */
    private fun doHandleGetRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String)
    {
        if (logger.isTraceEnabled)
        {logger.trace(logPrefix + "doHandleGetRequest")}

        // Pending GetOptions takes highest priority
        if (doorState.pendingGetOptionsCommand != null)
        {
            val command = doorState.pendingGetOptionsCommand!!
            // Cleared before the reply is written, so a pending command goes out on exactly one
            // poll.
            doorState.pendingGetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingGetOptionsCommand=" + command)
            // Post-increment: the command takes the current counter and the door moves on. For
            // example, counter 41 sends id 41 and leaves 42.
            command.commandId = doorState.commandId++
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }
        // Pending SetOptions takes priority over all commands below
        val setOptionsCommand = doorState.pendingSetOptionsCommand
        if (setOptionsCommand != null)
        {
            doorState.pendingSetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingSetOptionsCommand=" + setOptionsCommand)
            // The id must be assigned before the door mode confirmation records it, because it is
            // registered by this id.
            setOptionsCommand.commandId = doorState.commandId++
            if (setOptionsCommand.param.contains("Door1VerifyType="))
            {
                doorState.doorModeConfirmation.setOptionsSent(setOptionsCommand.commandId)
            }
            val string = setOptionsCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Pending static state commands, one per request, before regular processing.
        val staticStateNext = doorState.staticState.next { doorState.commandId++ }
        if (staticStateNext != null)
        {
            // Door mode confirmation: register the sent command.
            doorState.doorModeConfirmation.staticStateSent(staticStateNext.commandId, staticStateNext.last)
            // Register the device event this command is expected to trigger, before sending it.
            DoorStaticState.deviceEventFor(staticStateNext.param)?.let { bit ->
                doorState.expectedDeviceEvents.expect(bit, staticStateNext.commandId, System.currentTimeMillis())
            }
            // The command reuses the id already registered for confirmation and the expected
            // event, so the device reply can be matched to both.
            val command = ControlDeviceCommand(staticStateNext.commandId, staticStateNext.param)
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest: static state:\n" + string)
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Pending ControlDevice takes priority over a pending upgrade command.
        if (doorState.pendingControlDeviceCommand != null)
        {
            val command = doorState.pendingControlDeviceCommand!!
            doorState.pendingControlDeviceCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingControlDeviceCommand=" + command)
            command.commandId = doorState.commandId++
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Firmware upgrade command is sent before the card and sync commands.
        if (doorState.pendingUpgradeCommand != null)
        {
            val command = doorState.pendingUpgradeCommand!!
            doorState.pendingUpgradeCommand = null
            // The id is assigned first, so the remembered upgrade command carries the id that was
            // actually sent.
            command.commandId = doorState.commandId++
            // Remember the sent upgrade command
            doorState.lastIssuedUpgradeCommand = command
            logger.info(logPrefix + "doHandleGetRequest: pendingUpgradeCommand=" + command)
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + string)
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Prebuilt payloads are sent verbatim. No id is allocated for them here and no sync spec
        // is registered.
        val multiMCard = doorState.pendingMultiMCardCommands
        if (multiMCard != null)
        {
            doorState.pendingMultiMCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingMultiMCardCommands (${multiMCard.length} chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(multiMCard))
            ctx.status(HttpStatus.OK_200).result(multiMCard)
            return
        }

        val firstCard = doorState.pendingFirstCardCommands
        if (firstCard != null)
        {
            doorState.pendingFirstCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingFirstCardCommands (${firstCard.length} chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(firstCard))
            ctx.status(HttpStatus.OK_200).result(firstCard)
            return
        }

        val reconcile = doorState.pendingReconcileCommands
        if (reconcile != null)
        {
            doorState.pendingReconcileCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingReconcileCommands:\n" + reconcile)
            ctx.status(HttpStatus.OK_200).result(reconcile)
            return
        }

        // The builder continues from the door's counter. The counter is written back only after
        // all commands are built, so ids allocated here are not reused by the next poll.
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val taskElements = mutableListOf<ApiSyncTaskElement>()
        var tableRecordCommandsSize = 0
        // Multi-card cred holder unids seen in this batch
        val batchGrantedUnids = mutableSetOf<Int>()
        // Multi-card main card holder unids seen in this batch
        val batchHolderCardUnids = mutableSetOf<Int>()
        // PINs already revoked earlier in this batch
        val batchRevokedPins = mutableSetOf<String>()
        // The flag is cleared as soon as the query is queued, so this poll is the only one that
        // requests the user list.
        if (doorState.userReconcilePending)
        {
            // Queue the user enumeration once, ahead of the sync-state commands; its reply is not tracked by commandId.
            doorState.userReconcilePending = false
            doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
        }
        for (syncObjType in syncObjTypes)
        {
            if (logger.isTraceEnabled)
            {logger.trace(doorState.logPrefix + "doHandleGetRequest: checking $syncObjType")}
            val syncObjClass = syncObjType.domainClass
            // With the map empty, this always yields -1.
            val maxChangesForType = maxChanges.get(syncObjType) ?: -1
            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            // Both tracker calls are asserted non-null. The result must also contain INSERT,
            // UPDATE and DELETE keys, or the lookups below throw.
            val allSyncStateMap = if (linkedSyncObjTypes.isNotEmpty())
            {
                doorState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(
                    session,
                    syncObjType,
                    linkedSyncObjTypes,
                    maxChangesForType
                )!!
            }
            else
            {
                doorState.syncStateTracker.getSyncStateElements_ToProcess(session, syncObjType, maxChangesForType)!!
            }
            val insertSyncStateElements = allSyncStateMap.get(SyncActionType.INSERT)!!
            val updateSyncStateElements = allSyncStateMap.get(SyncActionType.UPDATE)!!
            val deleteSyncStateElements = allSyncStateMap.get(SyncActionType.DELETE)!!
            // Within one type, inserts are handled first, then updates, then deletes.
            val allSyncStateElements = mutableListOf<SyncStateElement>()
            allSyncStateElements.addAll(insertSyncStateElements)
            allSyncStateElements.addAll(updateSyncStateElements)
            allSyncStateElements.addAll(deleteSyncStateElements)
            val allSyncStateElementsSize = allSyncStateElements.size
            if (allSyncStateElementsSize > 0)
            {
                if (logger.isDebugEnabled)
                {logger.debug(doorState.logPrefix + "doHandleGetRequest: SyncStateElement syncObjType=" + syncObjType + " count: insert=" + insertSyncStateElements.size + " update=" + updateSyncStateElements.size + " delete=" + deleteSyncStateElements.size + " total=" + allSyncStateElements.size)}
            }
            else
            {
                if (logger.isTraceEnabled)
                {logger.trace(doorState.logPrefix + "doHandleGetRequest: SyncStateElement syncObjType=" + syncObjType + " count: insert=" + insertSyncStateElements.size + " update=" + updateSyncStateElements.size + " delete=" + deleteSyncStateElements.size + " total=" + allSyncStateElements.size)}
            }
            for (syncStateElement in allSyncStateElements)
            {
                // Load the object from the DB via unid, bypassing the cache
                val domainObj = DbFacade.getNoCache(session, syncObjClass, syncStateElement.objUnid)
                // PRIV, DATA_LAYOUT and CRED_HOLDER update door state directly, even when the
                // object is gone. Of these, only CRED_HOLDER may add task elements, and it does so
                // through the passed list.
                if (syncObjType == SyncObjType.PRIV)
                {
                    applyPrivChange(doorState, session, syncStateElement, domainObj)
                    continue
                }
                if (syncObjType == SyncObjType.DATA_LAYOUT)
                {
                    applyDataLayoutChange(doorState, session, syncStateElement, domainObj)
                    continue
                }
                if (syncObjType == SyncObjType.CRED_HOLDER)
                {
                    applyCredHolderChange(doorState, session, syncStateElement, domainObj, batchGrantedUnids, batchRevokedPins, taskElements)
                    continue
                }
                // An object that is missing or fails the tracker filters is removed from the
                // device rather than updated.
                val object2Process = if (domainObj != null && doorState.syncStateTracker.passesFilters(domainObj))
                    domainObj
                else
                {
                    if (syncObjType == SyncObjType.CRED)
                        // Creds are not table-deleted. They become a CredRevocation, which the
                        // command loop routes to its own path.
                        addCredRevocation(doorState, session, syncStateElement, syncObjClass, null, SyncUpdateSpec.buildDelete(syncObjClass, syncStateElement.objUnid), batchRevokedPins, taskElements)
                    else if (syncObjType == SyncObjType.BIO_SAMPLE_DATA && settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement))
                    {
                        // Bio delete already settled through a device row shared with another bio sample.
                    }
                    else
                    {
                        val taskElement = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), null, SyncUpdateSpec.buildDelete(syncObjClass, syncStateElement.objUnid))
                        logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)
                        try
                        {
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)}
                            domain2ApiDelete(doorState, taskElement, session)
                            // This count is used only for trace logging.
                            tableRecordCommandsSize++
                        }
                        catch (ex: UnconvertableDomainObjectException)
                        {
                            if (ex is SkipDomainObjectException)
                            {logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: SkipDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                            else
                            {logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: UnconvertableDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                        }
                        // The element is kept even when conversion throws. It then produces
                        // commands only if apiUpdate or apiDelete was set on it.
                        taskElements += taskElement
                    }
                    continue
                }
                var skipDueToSubType = false
                // Skip objects whose sub type is not synced to the device
                val biSampleDataSubType: SyncObjSubType? = SyncObjSubType.forObjectIfSyncObj(object2Process)
                if (biSampleDataSubType != null)
                {
                    if (!syncObjSubTypes.contains(biSampleDataSubType))
                    {
                        skipDueToSubType = true
                        if (logger.isDebugEnabled)
                        {logger.debug("${doorState.logPrefix}skipDueToSubType=$skipDueToSubType for syncObjSubType=$biSampleDataSubType")}
                    }
                }
                // Built before the skip checks. A skipped element is still appended below without
                // conversion, so it yields no device commands.
                val taskElement = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), object2Process, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, object2Process))
                // Skip domain objects that the device keeps rejecting
                val parkedForRejection = doorState.isParkedForRejection(syncObjType, syncStateElement.objUnid!!.toInt(), taskElement.syncUpdateSpec?.objVersion)
                if (parkedForRejection)
                {
                    if (logger.isDebugEnabled)
                    {logger.debug("${doorState.logPrefix}doHandleGetRequest: ${syncObjClass.simpleName}: skipping unid=${syncStateElement.objUnid}, parked after repeated device rejection")}
                }
                // domain2ApiUpdate() throws an UnconvertableDomainObjectException for objects it cannot convert
                if (!skipDueToSubType && !parkedForRejection && !skipDueToFilter(doorState, object2Process) && !skipBioWithoutDeviceAccess(doorState, object2Process))
                    // The checks short-circuit, so the filter and bio-access checks are not
                    // evaluated for sub-type-skipped or parked objects.
                    try
                    {
                        if (logger.isDebugEnabled)
                        {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding ${ObjRef(syncObjClass, object2Process)}")}
                        domain2ApiUpdate(doorState, taskElement, session, batchGrantedUnids, batchHolderCardUnids)
                        tableRecordCommandsSize++
                        if (syncObjType == SyncObjType.CRED) addBioDeletesForInvalidCred(doorState, session, object2Process as Cred, taskElements)
                    }
                    catch (ex: UnconvertableDomainObjectException)
                    {
                        if (ex is SkipDomainObjectException)
                        {
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": SkipDomainObjectException for ${ObjRef(object2Process)}: " + ex)}
                        }
                        else
                        {
                            logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": UnconvertableDomainObjectException for ${ObjRef(object2Process)}: $ex")
                        }
                        // A cred that cannot be converted is never appended as an update element.
                        // It becomes either a revocation tagged "REVOKED" or only bio deletes.
                        if (syncObjType == SyncObjType.CRED)
                        {
                            val deletedCred = object2Process as Cred
                            if (!doorState.domain2ZkOmni.grantsDoorAccess(deletedCred))
                            {
                                addCredRevocation(doorState, session, syncStateElement, syncObjClass, deletedCred, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, deletedCred).also { it.remoteTag = "REVOKED" }, batchRevokedPins, taskElements)
                                continue
                            }
                            // The cred still grants door access: only queue its bio deletes.
                            else
                            {
                                addBioDeletesForInvalidCred(doorState, session, deletedCred, taskElements)
                                continue
                            }
                        }
                        else if (syncObjType == SyncObjType.BIO_SAMPLE_DATA && settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement))
                        {
                            // Bio delete already settled through a device row shared with another bio sample.
                            continue
                        }
                        else
                        {
                            // This delete element has no spec. Its apiDelete is copied onto the
                            // update element, so the device reply is matched against the update's
                            // spec.
                            val taskElementDelete = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), null, null)
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)}
                            try
                            {
                                domain2ApiDelete(doorState, taskElementDelete, session)
                                taskElement.apiDelete = taskElementDelete.apiDelete
                                tableRecordCommandsSize++
                            }
                            catch (ex: UnconvertableDomainObjectException)
                            {
                                if (ex is SkipDomainObjectException)
                                {logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: SkipDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                                else
                                {logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: UnconvertableDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                            }
                        }
                    }
                taskElements += taskElement
            }
            if (logger.isTraceEnabled)
            {logger.trace(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": taskElements.size=${taskElements.size} count=$tableRecordCommandsSize")}
        }
        // Turn the task elements into device commands; cred revocations have their own command path.
        for (taskElement in taskElements)
        {
            // Both revocation callers in this method pass a non-null spec, which the assertion
            // relies on.
            val credRevocation = taskElement.apiDelete as? CredRevocation
            if (credRevocation != null)
            {
                addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
                continue
            }
            var tableRecordCommands: List<TableRecordCommand> = listOf()
            // apiUpdate takes precedence. apiDelete is used only when no update was produced.
            if (taskElement.apiUpdate != null)
                tableRecordCommands = when (taskElement.syncObjType)
                {
                    SyncObjType.HOL_TYPE ->
                    {
                        // No commands are sent to the device for this sync object type
                        listOf()
                    }
                    SyncObjType.HOL ->
                    {
                        // The apiUpdate is a list of Holiday records
                        val holidays = taskElement.apiUpdate as? List<Holiday> ?: listOf()
                        holidays.map { commandBuilder.update(it) }
                    }
                    SyncObjType.SCHED ->
                    {
                        listOf(commandBuilder.update(taskElement.apiUpdate as TimeZone))
                    }
                    SyncObjType.CRED_HOLDER ->
                    {
                        // One tuple may expand into several table record commands.
                        commandBuilder.update(taskElement.apiUpdate as UserTuple)
                    }
                    SyncObjType.CRED ->
                    {
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is UserTuple -> commandBuilder.update(apiUpdate)
                            is MulCardCredApiUpdate ->
                            {
                                val tuple = mutableListOf<TableRecordCommand>()
                                // The user tuple is queued before the multi-card user. Either part
                                // may be absent.
                                apiUpdate.userTuple?.let {ut -> tuple += commandBuilder.update(ut) }
                                apiUpdate.mulCardUser?.let { tuple += commandBuilder.update(it) }
                                tuple
                            }
                            else -> throw IllegalStateException("Unexpected apiUpdate type for CRED: ${apiUpdate?.javaClass?.name}")
                        }
                    }
                    SyncObjType.BIO_SAMPLE_DATA ->
                    {
                        // The apiUpdate type depends on the biometric template type
                        // TemplateV10 or BioPhoto or BioData
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is TemplateV10ApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            is BioPhotoApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            is BioDataApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiUpdate is not TemplateV10ApiUpdate / BioPhotoApiUpdate / BioDataApiUpdate: ${apiUpdate?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    SyncObjType.DATA_FORMAT ->
                    {
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is WGFormat -> listOf(commandBuilder.update(apiUpdate))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiUpdate is not WGFormat: ${apiUpdate?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    else ->
                    {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        listOf()
                    }
                }
            else if (taskElement.apiDelete != null)
                tableRecordCommands = when (taskElement.syncObjType)
                {
                    SyncObjType.HOL_TYPE ->
                    {
                        // No commands are sent to the device for this sync object type
                        listOf()
                    }
                    SyncObjType.HOL ->
                    {
                        // The apiDelete is a list of HolidayDelete records
                        val holidayDeletes = taskElement.apiDelete as? List<HolidayDelete> ?: listOf()
                        // Deletes that build no command are dropped.
                        holidayDeletes.mapNotNull { commandBuilder.delete(it) }
                    }
                    SyncObjType.SCHED ->
                    {
                        listOfNotNull(
                            commandBuilder.delete(taskElement.apiDelete as TimeZoneDelete)
                        )
                    }
                    SyncObjType.BIO_SAMPLE_DATA ->
                    {
                        // The apiDelete type depends on the biometric template type
                        // TemplateV10 or BioPhoto or BioData
                        val apiDeleteObj = taskElement.apiDelete
                        val command: TableRecordCommand? = when (apiDeleteObj)
                        {
                            is TemplateV10Delete -> commandBuilder.delete(apiDeleteObj)
                            is BioPhotoDelete -> commandBuilder.delete(apiDeleteObj)
                            is BioDataDelete -> commandBuilder.delete(apiDeleteObj)
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiDelete is not TemplateV10Delete / BioPhotoDelete / BioDataDelete: ${apiDeleteObj?.javaClass}")
                                null
                            }
                        }
                        if (command != null) listOf(command) else listOf()
                    }
                    SyncObjType.DATA_FORMAT ->
                    {
                        when (val apiDelete = taskElement.apiDelete)
                        {
                            is WGFormatDelete -> listOf(commandBuilder.delete(apiDelete))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiDelete is not WGFormatDelete: ${apiDelete?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    else ->
                    {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        listOf()
                    }
                }
            if (tableRecordCommands.isNotEmpty())
                // Every command of an element maps to the same spec, so replies to any of them can
                // be matched back to the sync state. Locking is on the map itself, so other users
                // of the map must lock the same object.
                synchronized(doorState.syncUpdateSpecsByCommandId)
                {
                    taskElement.syncUpdateSpec?.let { spec ->
                        for (cmd in tableRecordCommands)
                        {doorState.syncUpdateSpecsByCommandId.put(cmd.commandId, spec)}
                    }
                }
        }

        // Written back even when nothing is sent, because the user query alone may have consumed
        // an id.
        doorState.commandId = commandBuilder.commandId

        if (commandBuilder.commands.isEmpty())
        {
            if (logger.isTraceEnabled)
            {logger.trace(logPrefix + "doHandleGetRequest: no commands to send")}
            // Reply when there is nothing to send.
            val string = "OK"
            if (logger.isTraceEnabled)
            {logger.trace(logPrefix + "doHandleGetRequest: " + string)}
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        logger.info(logPrefix + "doHandleGetRequest: sending ${commandBuilder.commands.size} commands")
        commandBuilder.commands.forEach { logger.info(" " + it) }

        // All queued commands go out as one payload in queue order.
        val string = commandBuilder.build()
        logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
        ctx.status(HttpStatus.OK_200).result(string)
        return
    }
}
