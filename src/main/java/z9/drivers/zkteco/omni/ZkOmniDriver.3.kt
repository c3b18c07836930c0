package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.io.File
import java.util.WeakHashMap
import net.jcip.annotations.GuardedBy
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.drivers.DriverBase
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.softwareupdate.SoftwareUpdate
import z9.webserver.ServiceUnavailableException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    /**
     * Driver states distributor
     */
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor


    @GuardedBy("unknownSerialNumbers")
    //serial number -> report count
    private val unknownSerialNumbers = WeakHashMap<String, Int>()


    //limit total unknown SN reports
    private var unknownSerialNumbersReported = 0

    //this is per driver (server), not per door
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL: Int


    //================================================

    /**
     * Serves firmware for a request with SN=<device-SN>&url=softwareUpdate-<unid>.
     *
     * The url param is treated as opaque; only the "softwareUpdate-" prefix is
     * checked before extracting the unid.
     */
    private fun handleGetFile(ctx: Context) {

        val sn = ctx.queryParam("SN")
        val url = ctx.queryParam("url")

        if (sn.isNullOrBlank() || url.isNullOrBlank()) {
            logger.warn("handleGetFile: missing SN or url query param: SN=$sn url=$url")
            ctx.status(400).result("Missing required parameters")
            return
        }

        //Extract the unid from "softwareUpdate-<unid>"
        if (!url.startsWith("softwareUpdate-")) {
            logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $url")
            ctx.status(400).result("Unrecognized url")
            return
        }
        val softwareUpdateUnid = url.substring("softwareUpdate-".length).toIntOrNull()
        if (softwareUpdateUnid == null) {
            logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$url")
            ctx.status(400).result("Unrecognized url")
            return
        }

        val session = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?

            if (door == null) {
                logger.warn("handleGetFile: door not found for SN=$sn")
                ctx.status(404).result("Device not found")
                return
            }

            val logPrefix = logPrefix(door)

            //Verify the door is tracked by our door state
            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn("${logPrefix}handleGetFile: DoorState not found for SN=$sn")
                ctx.status(503).result("Device not available")
                return
            }

            //Verify that we actually issued an UPGRADE command for this specific
            //softwareUpdate recently — cheap guard against serving the wrong binary
            //to the wrong SN.
            val lastIssued = doorState.lastIssuedUpgradeCommand
            if (lastIssued == null ||
                lastIssued.softwareUpdateUnid != softwareUpdateUnid
            ) {
                logger.warn(
                    "${logPrefix}handleGetFile: no recently-issued UPGRADE matches softwareUpdateUnid=$softwareUpdateUnid (lastIssued=${lastIssued?.softwareUpdateUnid}). Refusing to serve firmware to avoid cross-door leakage."
                )
                ctx.status(404).result("No matching pending upgrade")
                return
            }

            val softwareUpdate = session.get(
                z9.om.softwareupdate.SoftwareUpdate::class.java,
                softwareUpdateUnid
            )
            if (softwareUpdate == null) {
                logger.warn("${logPrefix}handleGetFile: SoftwareUpdate $softwareUpdateUnid not found in DB")
                ctx.status(404).result("SoftwareUpdate not found")
                return
            }

            //Resolve the file on disk.
            val folderRoot = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath
                ?: "swupdates"
            val folder = File(
                folderRoot,
                if (softwareUpdate.path.isNullOrBlank()) SoftwareUpdate.getDefaultPath(softwareUpdate) else softwareUpdate.path
            )
            val file = File(folder, softwareUpdate.filename)
            if (!file.isFile) {
                logger.warn("${logPrefix}handleGetFile: file not on disk: ${file.absolutePath}")
                ctx.status(404).result("File not on disk")
                return
            }

            logger.info(
                "${logPrefix}handleGetFile: streaming ${file.length()} bytes from ${file.absolutePath} to SN=$sn"
            )

            //Stream as raw binary.
            ctx.contentType("application/octet-stream")
            ctx.header("Content-Length", file.length().toString())

            //Write directly to the response output stream.
            val out = ctx.outputStream()
            file.inputStream().use { input ->
                input.copyTo(out)
            }
            out.flush()
        } finally {
            dbFacade.closeSession(session)
        }
    }


    /**
     * Handles a push request from the device identified by the SN query param.
     */
    private fun handlePush(ctx: Context) {

        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handlePush: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handlePush"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?

            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handlePush: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handlePush: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            //Unknown serial numbers are reported by handleUnknownDoor, once per serial number.
            if (door == null) {
                logger.info("${logPrefix}handlePush: Door not found with externalId=$sn")
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val doorState = findDoorStateByUnid(door.unid)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePush: DoorState not found for $doorRef with externalId=$sn")
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val logPrefix2 = doorState.getLogPrefix()


            logger.info("${logPrefix2}handlePush: ${DoorRef(door)}")


            doHandlePush(ctx, session, door, doorState, logPrefix2)


            //always write the door state to db
            doorStatesBackingStore.update(doorState)


            //commit the push process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            driverManagedDoorRef?.let { driverManagedStateDistributor.release(it, operation) }


            dbFacade.closeSession(session)
        }
    }



    /**
     * Handles a ping request from the device identified by the SN query param.
     */
    private fun handleGetPing(ctx: Context) {

        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handleGetPing: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handleGetPing"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?


            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handleGetPing: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleGetPing: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            if (door == null) {
                logger.info("${logPrefix}handleGetPing: Door not found with externalId=$sn")
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                return
            }


            val doorState = findDoorStateByUnid(door.unid)


            if (doorState == null) {
                logger.warn("${logPrefix}handleGetPing: DoorState not found for $doorRef with externalId=$sn")
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                return
            }


            val logPrefix2 = doorState.getLogPrefix()


            doHandleGetPing(ctx, session, door, doorState, logPrefix2)


            //always write the door state to db
            doorStatesBackingStore.update(doorState)


            //commit the ping process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            if (driverManagedDoorRef != null) {
                driverManagedStateDistributor.release(driverManagedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }



    /**
     * Handles a get request from the device identified by the SN query param.
     */
    private fun handleGetRequest(ctx: Context) {

        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handleGetRequest: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        if (logger.isDebugEnabled) logger.debug("handleGetRequest: serialNumber=$sn")


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handleGetRequest"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?


            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handleGetRequest: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleGetRequest: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            //Unknown serial numbers are reported by handleUnknownDoor, once per serial number.
            if (door == null) {
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val doorState = findDoorStateByUnid(door.unid)


            if (doorState == null) {
                logger.warn("${logPrefix}handleGetRequest: DoorState not found for $doorRef with externalId=$sn")
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val logPrefix2 = doorState.getLogPrefix()


            if (doorState.registryCode == null) {
                if (logger.isDebugEnabled) logger.debug("${logPrefix2}handleGetRequest: DoorState.registryCode is null")


                reportOnline(doorState, session)
            }


            doHandleGetRequest(ctx, session, door, doorState, logPrefix2)


            doorStatesBackingStore.update(doorState)


            //commit the getrequest process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            if (driverManagedDoorRef != null) {
                driverManagedStateDistributor.release(driverManagedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }


    private fun handleUnknownDoor(serialNumber: String, session: org.hibernate.Session, logPrefix: String) {
        if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: serialNumber=$serialNumber")


        var alreadyReported = false
        var tooManyReported = false


        synchronized(unknownSerialNumbers) {
            val existingValue = unknownSerialNumbers.getOrDefault(serialNumber, 0)


            if (existingValue > 0) {
                alreadyReported = true
                if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Already reported unknown serial number $serialNumber")
            }


            if (unknownSerialNumbersReported > MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                tooManyReported = true
                if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Too many unknown serial numbers reported.")
            } else if (!alreadyReported) {
                //it's ok it's off by one
                if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                    logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
                }
                unknownSerialNumbersReported++


                if (existingValue < Int.MAX_VALUE) {
                    unknownSerialNumbers[serialNumber] = existingValue + 1
                }
            }
        }


        if (alreadyReported || tooManyReported) {
            if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Door not found with externalId=$serialNumber")
        } else {
            logger.info("${logPrefix}handleUnknownDoor: Door not found with externalId=$serialNumber")


            //the door is unknown, so build its device ref from the serial number
            val doorDevRef = EvtDevRef().apply {
                externalId = serialNumber
                devMod = DevMod.DOOR_ZK_OMNI
                devPlatform = DevPlatform.ZK_OMNI
                devType = DevType.DOOR
            }


            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.UNKNOWN_DOOR_REJECTED)
                    .evtDevRef(doorDevRef)
                    .data(serialNumber)
            )
        }
    }


}
