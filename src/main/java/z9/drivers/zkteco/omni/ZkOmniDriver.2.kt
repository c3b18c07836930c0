package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler

    private val DEVICE_TYPE_ACC: String

    /**
     * Returns true only when a new DoorState was stored. It returns false if the claim fails or
     * the door's unid is already in the store, so an existing state is never overwritten.
     */
    private fun addDoorState(door: Door, session: Session): Boolean {
        val doorUnid = door.unid;
        val doorRef = EvtDevRef(door);
        val claimOwnership = "addDoorState";
        // The claim comes before the contains check, so two concurrent adds for one door cannot
        // both see it as absent.
        if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
            logger.warn("addDoorState: Unable to claim DoorState for $doorRef");
            return false
        }
        try {
            if (doorStatesBackingStore.contains(doorUnid)) {
                if (logger.isTraceEnabled) {
                    logger.trace("addDoorState: already added: " + DoorRef(door))
                }
                return false
            }
            logger.info("addDoorState: adding: " + DoorRef(door))
            val doorState = DoorState(door)
            // The tracker is opened with the caller's session before the state is stored, so a
            // stored state always has an opened tracker.
            doorState.syncStateTracker.open(session);
            // Every new door starts by asking the device for its options.
            setInitialGetOptionsCommand(doorState)
            doorStatesBackingStore.put(doorState);
            return true
        } finally {
            driverManagedStateDistributor.release(doorRef, claimOwnership);
        }
    }

    /**
     * Replaces any pending get and discards any pending set, leaving exactly one outstanding
     * options command.
     */
    private fun setInitialGetOptionsCommand(doorState : DoorState) {
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand();
        doorState.pendingSetOptionsCommand = null;
    }

    /**
     * The keys are sent as one comma-joined string, e.g.
     * "FirmVer,~SerialNumber,MachineTZ,...,NewVFStyles". NewVFStyles is also read back from the
     * registry POST.
     */
    private fun initialGetOptionsCommand(): GetOptionsCommand =
        GetOptionsCommand(
            0,
            listOf(
                "FirmVer",
                "~SerialNumber",
                "MachineTZ",
                "DaylightSavingTimeOn",
                "DLSTMode",
                "DateFmtFunOn",
                "Door1InTimeAPB",
                "Door1MultiCardOpenDoor",
                "Door1FirstCardOpenDoor",
                "Door1VerifyType",
                "NewVFStyles",
            ).joinToString(",")
        )

    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    private fun handleGetCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN");
        val options = ctx.queryParam("options"); // "all"
        val table = ctx.queryParam("table");
        val dataTableName = ctx.queryParam("tablename");

        // SN is validated before opening a session, so a malformed request costs no database work.
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handleGetCData";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            // With no matching door nothing is claimed, and the request still continues with a
            // null door and doorState.
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handleGetCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handleGetCData: Unable to claim DoorState for " + doorRef);
                }
            }
            // This is assigned only after a successful claim. If claim fails, the exception leaves
            // this null, so the finally block never releases a claim it does not hold.
            claimedDoorRef = doorRef;
            val doorState: DoorState? = if (door != null) {
                findDoorStateByUnid(door.unid)
            } else {
                null;
            }

            if (door == null) {
                logger.info(logPrefix + "handleGetCData: Door not found with externalId=" + serialNumber)
            } else if (doorState == null) {
                logger.warn(
                    logPrefix + "handleGetCData: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
            } else {
                logPrefix = doorState.logPrefix
                logger.info(logPrefix + "handleGetCData");
            }

            // A table request returns here without calling update or commit; the table handler
            // owns any persistence for this path.
            if (table != null) {
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName);
                return;
            }

            if (options == "all") {
                val deviceType = ctx.queryParam("DeviceType");
                // A missing DeviceType is accepted; only an explicit value other than
                // DEVICE_TYPE_ACC is rejected.
                if (deviceType != null && deviceType != DEVICE_TYPE_ACC) {
                    reportUnsupportedProtocolMode(
                        session,
                        door,
                        logPrefix,
                        serialNumber,
                        deviceType,
                        ctx.queryParam("pushver"),
                        "handleGetCData"
                    );
                    ctx.status(400).result("registry=error\nError=Unsupported protocol mode")
                    // Commits before returning so whatever reportUnsupportedProtocolMode wrote is
                    // persisted despite the 400.
                    DbFacade.flushAndCommitIfTransactionActive(session);
                    return;
                }

                doHandleInitializationRequest(ctx, session, door, doorState, logPrefix, serialNumber);
            } else {
                ctx.status(400).result("Invalid options parameter")
            }
            // This is reached both after initialization and after an invalid options 400, so
            // doorState changes are saved in either case.
            if (doorState != null) {
                doorStatesBackingStore.update(doorState);
            }
            DbFacade.flushAndCommitIfTransactionActive(session);
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN");
        val options = ctx.queryParam("options"); // "all"
        val table = ctx.queryParam("table");
        val dataTableName = ctx.queryParam("tablename");

        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handlePostCData";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handlePostCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handlePostCData: Unable to claim DoorState for " + doorRef);
                }
            }
            claimedDoorRef = doorRef;
            // A POST cannot be accepted without a door. The 503 tells the device to retry later
            // instead of treating the data as rejected.
            if (door == null) {
                logger.info(logPrefix + "handleCData: Door not found with externalId=" + serialNumber)
                // until the door is created, we have no ID so we can't do anything
                ctx.status(503).result("Device not available");
                return;
            }
            val doorState = findDoorStateByUnid(door.unid);
            if (doorState == null) {
                logger.warn(
                    logPrefix + "handleCData: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
                ctx.status(503).result("Device not available");
                return;
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handleCData: " + DoorRef(door))
            // A POST without a table leaves the store and transaction untouched.
            if (table != null) {
                doHandlePostTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName);
                doorStatesBackingStore.update(doorState);
                DbFacade.flushAndCommitIfTransactionActive(session);
            } else {
                ctx.status(400).result("No table specified for POST cdata: " + options);
            }
            return;
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }

    private fun handlePostRegistry(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties: Map<String, Any?>
        // A body that fails to parse is answered in registry error format and never reaches the
        // database.
        try {
            properties = deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("handlePostRegistry: serialNumber=${serialNumber}: Unable to deserialize form data: $e", e);
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data");
            return;
        }

        // Extract device information from the form data
        val deviceName = properties["~DeviceName"] as String?
        val firmwareVersion = properties["FirmVer"] as String?

        if (serialNumber.isNullOrBlank() || deviceName.isNullOrBlank()) {
            if (serialNumber.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing SN parameter");
            }
            if (deviceName.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing DeviceName parameter");
            }
            logger.warn("handlePostRegistry: Missing one or more required parameters")
            ctx.status(400).result("registry=error\nError=Missing required parameters");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handlePostRegistry";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handlePostRegistry: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handlePostRegistry: Unable to claim DoorState for " + doorRef);
                }
            }
            claimedDoorRef = doorRef;
            if (door == null) {
                logger.info(logPrefix + "handlePostRegistry: Door not found with externalId=" + serialNumber)
                // The commit before returning keeps whatever handleUnknownDoor recorded for this
                // serial number, even though the device gets a 400.
                handleUnknownDoor(serialNumber, session, logPrefix);
                ctx.status(400).result("registry=error\nError=Device not found");
                DbFacade.flushAndCommitIfTransactionActive(session);
                return;
            }
            val doorState = findDoorStateByUnid(door.unid);
            if (doorState == null) {
                logger.warn(
                    logPrefix + "handlePostRegistry: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
                ctx.status(503).result("registry=error\nError=Device not available");
                DbFacade.flushAndCommitIfTransactionActive(session);
                return;
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handlePostRegistry: " + DoorRef(door) + ": " + ctx.body())

            // Save NewVFStyles from the device's registry POST; if absent, the current value is kept.
            val newVfStyles = properties["NewVFStyles"] as String?
            if (!newVfStyles.isNullOrBlank()) {
                doorState.newVfStyles = newVfStyles
            }

            doHandlePostRegistry(ctx, session, door, doorState, logPrefix, deviceName, firmwareVersion)

            // The state is stored and then committed, after doHandlePostRegistry has applied its
            // changes.
            doorStatesBackingStore.update(doorState);
            DbFacade.flushAndCommitIfTransactionActive(session);

        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }
}
