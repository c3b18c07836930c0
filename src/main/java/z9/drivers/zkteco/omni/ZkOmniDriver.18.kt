package z9.drivers.zkteco.omni

import z9.config.ZkOmniDriverConfig
import z9.db.DbChange
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.evt.EvtDevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * Volatile so that a stop set on one thread is seen by runnables already queued on executor
     * threads.
     */
    @Volatile
    private var stopping: Boolean = false

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    private lateinit var healthCheckHandler: HealthCheckHandler

    override fun healthCheck() {
        super.healthCheck()

        // Throws if the executor is null.
        healthCheck(executor!!)
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            // A missing zkOmniDriverConfig falls back to a default ZkOmniDriverConfig, so the
            // probe URL can always be built.
            val driverConfig = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
            val webServerConfig = driverConfig.webServerConfig
            val port = if (0 != webServerConfig.listenPort) webServerConfig.listenPort else 7100
            val scheme = if (webServerConfig.isUseHttps) "https" else "http"
            val url = scheme + "://localhost:" + port + "/iclock/health-check"
            z9.tools.Z9HealthCheck.healthCheck(url)
        }
    }

    // Door reboot.
    protected fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        val logPrefix = DriverBase.logPrefix(door)
        logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))
        // Checked before anything is queued, so a foreign door fails at the caller and never
        // reaches the executor.
        require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: " + DoorRef(door) }
        // Work is keyed by door unid on the round-robin executor. With a null executor nothing is
        // submitted and no error is raised.
        executor?.submit(
            door.unid,
            logPrefix,
            DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        val logPrefix = doorState.logPrefix
        logger.info(logPrefix + "doorReboot_singleDev_correctThread")

        // Any earlier pending command is overwritten below. The warning only records what gets
        // replaced.
        if (doorState.pendingControlDeviceCommand != null) {
            logger.warn(
                logPrefix
                        + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to "
                        + doorState.pendingControlDeviceCommand
            )
        }
        // Reboot command.
        val pendingControlDeviceCommand = ControlDeviceCommand(0, "03000000")
        // A door holds at most one pending control command, so this replaces any earlier one.
        doorState.pendingControlDeviceCommand = pendingControlDeviceCommand
        logger.info(
            logPrefix + "doorReboot_singleDev_correctThread: setting pending command: "
                    + pendingControlDeviceCommand
        )
    }

    private fun doorServicedByThisDriver(door: Door): Boolean {
        // Both the door and its physical parent must be on this platform. A null parent excludes
        // the door.
        return door.devPlatform == PLATFORM && door.physicalParent != null && door.physicalParent.devPlatform == PLATFORM
    }

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        override fun run() {
            if (stopping) return
            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            onDbChanges_CorrectThread(changes)
        }
    }

    // Related to driverManagedStateDistributor.
    inner class DevStateRunnable_SingleDoor(
        private val doorRef: EvtDevRef,
        private val logPrefix: String,
    ) : Runnable {

        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {
            val operation = "DevStateRunnable_SingleDoor"
            // Uses renew rather than claim. On failure it returns before the try, so release is
            // not called for a claim this task does not hold.
            if (!driverManagedStateDistributor.renew(doorRef, operation)) {
                logger.warn(logPrefix + "DevStateRunnable_SingleDoor: not claimed: " + doorRef)
                return
            }
            try {
                val session = dbFacade.openSession()
                try {
                    val doorState = doorStatesBackingStore[doorRef.unid]
                    if (doorState != null) {
                        // A null session throws here. run() logs the exception, and the finally
                        // blocks still close the session and release the claim.
                        updateDoorDevState(doorState, session!!)

                        doorStatesBackingStore.update(
                            doorState
                        )
                    }
                    // Commits whenever a transaction is active, including when no DoorState was
                    // found.
                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                // Released in finally so a failing DB step never leaves the door claimed.
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorMomentaryUnlockTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorMomentaryUnlockTask"
            // Claims the door before touching its state. If the claim fails, the door is left
            // alone.
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: not claimed: " + doorRef)
                return
            }
            try {
                // Throws DoorOfflineException for an offline door, which is logged at info below
                // rather than as a warning.
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                // Shadows the constructor's logPrefix with the door state's own prefix.
                val logPrefix = doorState.logPrefix
                if (doorState.pendingControlDeviceCommand != null) {
                    logger.warn(
                        (logPrefix
                                + "DoorMomentaryUnlockTask: pendingControlDeviceCommand already set to "
                                + doorState.pendingControlDeviceCommand)
                    )
                }
                // Momentary unlock command.
                val pendingControlDeviceCommand = ControlDeviceCommand(0, "01010105")
                doorState.pendingControlDeviceCommand = pendingControlDeviceCommand
                logger.info(
                    (logPrefix + "DoorMomentaryUnlockTask: setting pending command: "
                            + pendingControlDeviceCommand)
                )
                // Writes the mutated state back so the new pending command is stored.
                doorStatesBackingStore.put(doorState)
            } catch (dooff: DoorOfflineException) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + dooff)
            } catch (e: Exception) {
                logger.warn(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + e, e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorReboot_singleDevRunnable(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorReboot_singleDevRunnable"
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorReboot_singleDevRunnable: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                doorReboot_singleDev_correctThread(doorState)
                doorStatesBackingStore.put(doorState)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doorReboot_singleDev_correctThread: " + e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    inner class DoorRequeryOptionsTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorRequeryOptionsTask"
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorRequeryOptionsTask: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = doorStatesBackingStore[doorRef.unid]
                if (doorState == null) {
                    logger.info(logPrefix + "DoorRequeryOptionsTask: No DoorState for " + doorRef)
                    // Returning here still runs the finally block, so the claim is released.
                    return
                }
                // Replaces any pending GET OPTIONS command with a fresh initial one.
                doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
                doorStatesBackingStore.put(doorState)
                logger.info(logPrefix + "DoorRequeryOptionsTask: queued GET OPTIONS for " + doorRef)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY,
    }

    companion object {
        val PLATFORM: DevPlatform = DevPlatform.ZK_OMNI
        val doorDevMod: DevMod = DevMod.DOOR_ZK_OMNI
        val syncStateTrackerDevPlatform: DevPlatform = DevPlatform.ZK_OMNI

        /**
         * Readable everywhere but only assignable inside this companion object.
         */
        var doorDisableEncryptionDefault: Boolean = false
            private set

        // MULTI_CARD_USER_MODE_ENABLED: This is where a single user has multiple cards.
        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED = true

        @JvmStatic
        var VL_BIO_PUSH_MODE: VlBioPushMode = VlBioPushMode.BIOPHOTO_ONLY

        val DATE_FORMAT_OPTION: ZkOmniDateFormat.DateFormatOption = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

        @JvmStatic
        fun deviceSidePinForCred(cred: Cred): Int? =
            if (MULTI_CARD_USER_MODE_ENABLED) {
                cred.credHolder?.unid
            } else {
                cred.unid
            }
    }
}
