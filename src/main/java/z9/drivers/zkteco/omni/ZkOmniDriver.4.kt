package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sync.SyncObjType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class ZkOmniDriver : DriverBase() {

    private val propertiesSerializer = PropertiesSerializer()
    /**
     * Reading either lateinit property before it is assigned throws, so both must be set before
     * any handler runs.
     */
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    // ====================================================================
    //region HTTP request handlers  --  INBOUND (ZkOmniDevice -> ZkOmniBackend)
    // ====================================================================

    /**
     * Handles a device command request: resolves the door by its serial number (SN),
     * claims its DoorState for the duration of the request and delegates to doHandleDeviceCmd.
     */
    private fun handleDeviceCmd(ctx: Context) {
        // A missing or blank SN is rejected before a session is opened, so this early return has
        // nothing to close.
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val session = dbFacade.openSession()
        // Assigned only after claim() succeeds, so the finally block releases only a claim this
        // call actually holds.
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handleDeviceCmd"

        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = DriverBase.logPrefix(door)
            }

            val doorRef = door?.let { EvtDevRef(it) }
            if (doorRef != null) {
                // A failed claim throws while claimedDoorRef is still null, so nothing is
                // released, but the session is still closed in finally.
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(logPrefix + "handleDeviceCmd: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleDeviceCmd: Unable to claim DoorState for $doorRef")
                }
            }
            claimedDoorRef = doorRef

            if (door == null) {
                logger.info(logPrefix + "handleDeviceCmd: Door not found with externalId=$serialNumber")
                // An unknown serial number still goes through handleUnknownDoor, and the commit
                // below persists whatever it wrote, even though the device gets 400.
                handleUnknownDoor(serialNumber, session!!, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            // The door exists but has no DoorState: answered with 503 rather than 400, and nothing
            // is handed to the handler.
            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handleDeviceCmd: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val stateLogPrefix = doorState.logPrefix
            doHandleDeviceCmd(ctx, session!!, door, doorState, stateLogPrefix)
            // Runs after the handler has changed doorState and before the commit. If the handler
            // throws, neither the store update nor the commit happens, but release and
            // closeSession still run.
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                // Must use the same operation name that was passed to claim().
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }

    /**
     * Handles a device query-data post: resolves the door by its serial number (SN),
     * claims its DoorState for the duration of the request and delegates to doHandlePostQueryData.
     */
    private fun handlePostQueryData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handlePostQueryData"

        try {
            // Stays empty in this handler; only the claim-failure warning uses the door's log
            // prefix.
            val logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?

            val doorRef = door?.let { EvtDevRef(it) }
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(DriverBase.logPrefix(door) + "handlePostQueryData: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handlePostQueryData: Unable to claim DoorState for $doorRef")
                }
            }
            claimedDoorRef = doorRef

            if (door == null) {
                logger.info(logPrefix + "handlePostQueryData: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session!!, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handlePostQueryData: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val stateLogPrefix = doorState.logPrefix
            doHandlePostQueryData(ctx, session!!, door, doorState, stateLogPrefix)
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }

    // ====================================================================
    //endregion  --  HTTP request handlers
    // ====================================================================

    // ====================================================================
    //region Registry handlers
    // ====================================================================

    /**
     * Handles a device registry post: records the reported firmware version, ensures a registry code,
     * marks the door as registered (requesting a user reconcile on first registration), resets the
     * per-connection state and responds with the registry code.
     */
    private fun doHandlePostRegistry(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String,
        firmwareVersion: String,
    ) {
        // Only warns and records an event; registration proceeds whatever the device name is.
        warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

        // Stored on the DoorState and also saved as a SOFTWARE_VERSION aspect change, so both
        // reflect the latest report.
        doorState.firmwareVersion = firmwareVersion
        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            session,
            doorState.doorRef.unid,
            DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion),
        )

        // Generated once and reused on later registries, so the code the device holds stays valid
        // across re-registration.
        if (doorState.registryCode == null) {
            doorState.registryCode = generateRegistryCode(door)
        }
        val registryCode = doorState.registryCode!!

        // Not yet registered: users need to be reconciled with the device
        if (doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) == null) {
            doorState.userReconcilePending = true
        }
        // The DEV sync element is written on every registry, so the lookup above must run before
        // this call; otherwise it would never return null and userReconcilePending would never be
        // set.
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildUpdate(SyncObjType.DEV, door.unid, null, 0, "registered", null),
        )

        // A registry starts a new connection: static state and door-mode confirmations are
        // dropped, and an options query is queued again.
        doorState.staticState.reset()
        doorState.doorModeConfirmation.clear()
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

        val responseBody = "RegistryCode=$registryCode"
        logger.info(logPrefix + "doHandlePostRegistry: responding wtih " + responseBody)
        ctx.status(200).result(responseBody).contentType("text/plain")
    }

    /**
     * Records the outcome of an UPGRADE command reported by the device as an event
     * and clears the last issued upgrade command.
     */
    private fun handleUpgradeResult(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        parsed: DeviceCmd,
    ) {
        val issued = doorState.lastIssuedUpgradeCommand
        val versionNumber = doorState.lastIssuedUpgradeVersionNumber

        // A mismatch is only logged; the result is still recorded below, using whatever version
        // was stored.
        if (issued == null || issued.commandId != parsed.commandId) {
            logger.warn(
                logPrefix + "handleUpgradeResult: device reported UPGRADE result for commandId=" + parsed.commandId +
                    " but lastIssuedUpgradeCommand=" + issued?.commandId + "; emitting bare-bones event"
            )
        }

        // Return=0 is the only success value; any other value is saved as an EXTERNAL event
        // instead of SOFTWARE_UPDATE.
        if (parsed.returnValue == 0) {
            val data = versionNumber ?: "unknown-version"
            logger.info(
                logPrefix + "handleUpgradeResult: UPGRADE succeeded on " + DoorRef(door) +
                    " (commandId=" + parsed.commandId + ", version=" + data + ")"
            )
            dbFacade.saveEvt(logPrefix, session, EvtBuilder(EvtCode.SOFTWARE_UPDATE).dev(door).data(data))
        } else {
            logger.warn(
                logPrefix + "handleUpgradeResult: UPGRADE failed on " + DoorRef(door) +
                    " with Return=" + parsed.returnValue + " (commandId=" + parsed.commandId +
                    "); operator may need to retry"
            )
            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.EXTERNAL).dev(door)
                    .data("Omni firmware upgrade failed: device returned ${parsed.returnValue} for version ${versionNumber ?: "unknown"}"),
            )
        }

        // Cleared on both outcomes, even when commandId did not match. A later result for the
        // earlier command is then logged as unmatched and reported without a version.
        doorState.lastIssuedUpgradeCommand = null
        doorState.lastIssuedUpgradeVersionNumber = null
    }

    /**
     * Checks the device-reported ~DeviceName on every /iclock/registry and
     * warns (once per device-reported name, via DoorState) if it does not
     * match the DevMod currently pinned to the door.
     *
     * A log line and an EVT are emitted only on the first mismatched reading
     * after the reported name changes; repeated registries with the same name
     * are not reported again.
     */
    private fun warnIfDeviceModelMismatchesDevMod(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String,
    ) {
        // Only meaningful when the pinned model has a known Omni device name; otherwise skip.
        val expected = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod) ?: return
        // A matching name returns without touching lastWarnedDeviceModelMismatch. If the device
        // later reports the previously warned name again, no new warning is raised.
        if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) return
        if (doorState.lastWarnedDeviceModelMismatch == deviceName) return

        logger.warn(
            "${logPrefix}warnIfDeviceModelMismatchesDevMod: " +
                "device reports ~DeviceName='$deviceName' but the door's DevMod is " +
                "${door.devMod} (expected '$expected'). Firmware updates and " +
                "model-specific behavior may be incorrect until the operator " +
                "pins the door to the correct child DevMod."
        )
        dbFacade.saveEvt(
            logPrefix,
            session,
            EvtBuilder(EvtCode.EXTERNAL)
                .evtDevRef(EvtDevRef(door))
                .data("Omni model mismatch: device reports '$deviceName', door is configured as ${door.devMod}"),
        )
        // Set only after the event is saved, so a failed save leaves the name eligible for another
        // warning.
        doorState.lastWarnedDeviceModelMismatch = deviceName
    }

    // ====================================================================
    //endregion  --  Registry handlers
    // ====================================================================

    // ====================================================================
    //region Initialization handlers
    // ====================================================================

    /**
     * Handles device initialization requests.
     *
     * A registered device gets an initialization response containing its registry code,
     * the server version and name, transfer settings and a fresh session id; a device
     * that is not registered gets "OK".
     */
    private fun doHandleInitializationRequest(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, serialNumber: String) {
        logger.info(logPrefix + "doHandleInitializationRequest")

        // "Registered" means a DEV sync element exists for the door. A null door or DoorState
        // always counts as unregistered.
        val isRegistered = (
            doorState!=null && door!=null &&
            doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
                session, SyncObjType.DEV, door.unid
            ) != null
        )

        logger.info(logPrefix + "doHandleInitializationRequest: isRegistered=$isRegistered")
        if (isRegistered) {
            // isRegistered is true only when door and doorState are both non-null, so neither !!
            // here can throw.
            if (doorState!!.registryCode==null) {
                doorState.registryCode = generateRegistryCode(door!!)
            }
            val registryCode                = doorState.registryCode!!

            // Generate a new session id for this connection
            doorState.sessionId = generateSessionId(doorState)
            val sessionId                   = doorState.sessionId!!

            // Populate INI response
            val version = SoftwareVersion.VERSION
            val serverName = getServerName()

            // The transfer settings here match those in doHandlePush; change both together.
            val initializeResponse          =
                InitializeResponse(
                    "ok", registryCode, version, serverName, "3.1.2",
                    30, 30,
                    "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00", 2,
                    "User Transaction", 1,
                    sessionId,
                    10
                )

            // Only registered devices are reported online; the "OK" branch changes no state.
            reportOnline(doorState, session)

            val payloadString = propertiesSerializer.serialize(initializeResponse)
            logger.info(logPrefix + "doHandleInitializationRequest: " + payloadString)
            ctx.status(200).result(payloadString)
        } else {
            // Not registered: respond with "OK"
            val payloadString = "OK"
            logger.info(logPrefix + "doHandleInitializationRequest: " + payloadString)
            ctx.status(200).result(payloadString)
        }
    }

    /**
     * Handles PUSH requests.
     *
     * Generates a new session id and returns the client configuration
     * (server version and name, transfer settings, session id).
     */
    private fun doHandlePush(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info(logPrefix + "doHandlePush")

        // Generate a new session id for this connection
        doorState.sessionId = generateSessionId(doorState)
        val sessionId                   = doorState.sessionId!!

        // Populate INI response
        val version = SoftwareVersion.VERSION
        val serverName = getServerName()

        // Same settings as InitializeResponse, but without the status, the registry code and
        // "3.1.2".
        val clientConfig                =
            ClientConfiguration(
                version, serverName,
                30, 30,
                "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00", 2,
                "User Transaction", 1,
                sessionId,
                10
            )

        reportOnline(doorState, session)

        val payloadString = propertiesSerializer.serialize(clientConfig)
        logger.info(logPrefix + "doHandlePush: " + payloadString)

        ctx.status(200).result(payloadString)
    }

    // ====================================================================
    //endregion  --  Initialization handlers
    // ====================================================================


    // ====================================================================
    //region GetTable handlers
    // ====================================================================

    /**
     * Handles GetTableRequest for data download
     */
    private fun doHandleGetTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        logger.info(logPrefix + "doHandleGetTableRequest: table=" + table + " dataTableName=" + dataTableName)
        // Only "tabledata" is dispatched; any other table gets 200 with no body.
        when (table) {
            "tabledata" ->  doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
            else ->           {
                                logger.warn(logPrefix + "doHandleGetTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200")
                                ctx.status(200)
                            }
        }
    }

    /**
     * Handles PostTableRequest (data uploaded by the device), dispatching on the table name.
     * Unknown tables are ignored and answered with 200 and "OK".
     */
    private fun doHandlePostTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        logger.info(logPrefix + "doHandlePostTableRequest: table=" + table + " dataTableName=" + dataTableName)
        when (table) {
            "tabledata" -> {
                // A missing table name gets 200 with an empty body, unlike an unknown table, which
                // gets "OK".
                if (dataTableName == null) {
                    logger.warn(logPrefix + "doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                    ctx.status(200)
                    return
                }
                doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
                return
            }
            "options" -> {
                doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)
                return
            }
            "OPERLOG" -> {
                // OPERLOG and ATTLOG are flagged as the unsupported "att" mode but are still
                // processed. A null externalId is passed as "".
                reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", "att", ctx.queryParam("pushver"), "doHandlePostTableRequest")
                doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix)
                return
            }
            "rtlog" -> {
                doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)
                return
            }
            "rtstate" -> {
                doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)
                return
            }
            "ATTLOG" -> {
                reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", "att", ctx.queryParam("pushver"), "doHandlePostTableRequest")
                doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix)
                return
            }
        }
        // Reached only when no branch above has returned.
        logger.warn(logPrefix + "doHandlePostTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200 and OK")
        ctx.status(200).result("OK")
    }

    private fun doHandleGetTableRequest_TableData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, dataTableName: String?) {
        // TODO: implement user data table download
        logger.info(logPrefix + "doHandleGetTableRequest_TableData: dataTableName=" + dataTableName + " - TODO")
        ctx.status(200)
    }

    // ====================================================================
    //endregion  --  GetTable handlers
    // ====================================================================

}
