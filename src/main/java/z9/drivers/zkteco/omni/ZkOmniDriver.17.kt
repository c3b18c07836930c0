package z9.drivers.zkteco.omni

import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.policy.ExpressionEvaluator
import z9.drivers.policy.PolicyActionContext
import z9.drivers.sync.SyncStateTracker
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.policy.CredReaderDisplayPolicyAssertion
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.ElevatorFloorAccessPolicyAssertion
import z9.om.policy.Policy
import z9.om.policy.PolicyVariablePolicyAssertion
import z9.om.policy.expression.DevExpressionType
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjType
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.util.Logging
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    companion object {
        /**
         * Platform handed to every SyncStateTracker this driver creates.
         */
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI
    }

    private var executor: RoundRobinScheduledExecutorService? = null

    private lateinit var doorStatesBackingStore: DoorStatesBackingStore

    private val syncObjTypes = arrayOf(
        SyncObjType.CRED,
        SyncObjType.CRED_HOLDER,
        SyncObjType.SCHED_LEVEL,
        SyncObjType.SCHED)

    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        override fun run() {
            // A task still queued when the driver begins stopping returns without opening a
            // session.
            if (stopping) return
            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    /**
     * Parses "date:type" pairs separated by commas, e.g. "5:1,7:2,x" gives [(5,1),(7,2)]. Entries
     * without exactly one colon or with non-integer parts are dropped silently.
     */
    private fun parseHolidayRemoteTag(remoteTag: String): List<Pair<Int, Int>> =
        remoteTag.split(",").mapNotNull { entry ->
            val parts = entry.split(":")
            if (parts.size == 2) {
                val date = parts[0].toIntOrNull()
                val holidayType = parts[1].toIntOrNull()
                if (date != null && holidayType != null) Pair(date, holidayType) else null
            } else null
        }

    /**
     * Only CRED has a linked type (CRED_HOLDER); every other type yields an empty set.
     */
    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }
        return linkedSyncObjTypes
    }

    /**
     * Example: [CRED, SCHED] gives {CRED, CRED_HOLDER, SCHED}. The set collapses duplicates when a
     * linked type is also listed itself.
     */
    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>) : Set<SyncObjType>{

        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)

            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            syncObjTypesWithLinked.addAll(linkedSyncObjTypes)
        }
        return syncObjTypesWithLinked
    }

    protected fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info(logPrefix(controller) + "controllerResync_singleDev: " + ControllerRef(controller))
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: " + ControllerRef(controller))
        }
        // Only the unid crosses into the queued task, so the work reloads the controller in its
        // own session instead of touching this caller's entity.
        executor!!.submit(controller.unid, logPrefix(controller), ControllerResync_singleDevRunnable(controller.unid))
    }

    /**
     * Runs as a task on the executor. A controller deleted since queueing only logs a warning; the
     * early return still closes the session in finally, with no commit.
     */
    private fun controllerResync_singleDev_correctThread(controllerUnid: Int) {
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val controller = session[Controller::class.java, controllerUnid] as Controller?
            if (controller == null) { logger.warn("Controller not in database: unid=$controllerUnid"); return }
            if (!servicedByThisDriver(controller)) throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")

            for (dev in controller.physicalChildren) {
                // Each child is reloaded into this session before the service check; children
                // served by another driver are logged and skipped, not failed.
                val devReloaded = session.load(Dev::class.java, dev.unid) as Dev
                if (!servicedByThisDriver(devReloaded)) { logger.warn(logPrefix(controller) + "controllerResync_singleDev_correctThread: dev not serviced by this driver: ${DevRef(devReloaded)}"); continue }
                val logPrefix = logPrefix(dev)
                // Each door gets its own resync task keyed by its own unid, so this method only
                // queues the door work and does not wait for it.
                executor!!.submit(dev.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(dev), logPrefix))
            }

            // The CONTROLLER_RESYNC event is saved once the door resyncs are queued, not after
            // they complete.
            dbFacade.saveEvt(logPrefix(controller), session, EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    protected fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {

        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorResync_singleDev: " + DoorRef(door))
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix)) // DoorResync_singleDevRunnable is fine for a single door
    }

    private fun doorResync_singleDev_correctThread(doorState: DoorState) {

        val doorUnid = doorState.doorUnid
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.load(Door::class.java, doorUnid) as Door
            // The stored sync state is cleared before the new tracker is opened, so the tracker
            // starts from nothing rather than from what the previous tracker recorded.
            DbFacade.clearSyncState(session, door) // clear out any sync state and start fresh
            doorState.syncStateTracker = SyncStateTracker(
                SyncDestinationType.DEV,
                doorState.doorRef.unid.toString(),
                doorState.accountUnid,
                syncStateTrackerDevPlatform,
                doorState.logPrefix)
            doorState.syncStateTracker.open(session)

            doorState.refreshTimeZone(door)

            // clear rejections and all the sync state before starting over via getopts
            doorState.clearAllRejections()
            doorState.staticState.reset()
            doorState.doorModeConfirmation.clear()

            // This must follow the resets above; otherwise the fresh getopts exchange would run
            // against stale rejections and static state.
            setInitialGetOptionsCommand(doorState)

            dbFacade.saveEvt(doorState.logPrefix, session, EvtBuilder(EvtCode.DOOR_RESYNC).dev(door))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    /**
     * Policy assertions are accepted, but the kinds this device does not support are logged at
     * debug level and ignored.
     */
    override fun supportPolicyAssertions(): Boolean {
        return true
    }

    protected fun executePolicyVariablePolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: PolicyVariablePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executePolicyVariablePolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeElevatorFloorAccessPolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: ElevatorFloorAccessPolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeElevatorFloorAccessPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeCredReaderDisplayPolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: CredReaderDisplayPolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeCredReaderDisplayPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeDevAspectStatePolicyAssertion_Actuator(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeDevAspectStatePolicyAssertion_Actuator: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeDevAspectStatePolicyAssertion_Camera(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeDevAspectStatePolicyAssertion_Camera: not applicable to ZK Omni, ignoring")
        }
    }

    override fun executeDevAspectStatePolicyAssertion_Door(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion,
        sessionHolder: SessionHolder,
        logPrefix: String) {
        // The base handling runs only with a context, yet the requery below can still run without
        // one when the expression is SPECIFIC.
        if (context != null) {
            super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
        }

        // do we need to requery the device?
        if (!assertion.doorMode.isNullOrEmpty()
            || assertion.doorModeFromSchedLevel == true
            || assertion.isDoorModeReset) {
            val devs: Set<Dev?>
            // A SPECIFIC expression resolves from its own restriction; any other type needs the
            // context, and with neither the doors cannot be found, so nothing is requeried.
            if (assertion.devExpression?.type == DevExpressionType.SPECIFIC) {
                devs = ExpressionEvaluator.getDevs(assertion.devExpression.generalDevRestriction, sessionHolder)
            } else if (context != null) {
                devs = ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
            } else {
                logger.warn("${logPrefix}executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
                return
            }

            // Only DOOR devices are kept from the resolved set.
            val devOrMembersToTouch = DbFacade.getDevOrMembers(devs, *arrayOf(DevType.DOOR))
            for (dev in devOrMembersToTouch) {
                // Doors with no DoorState in this driver's store are skipped.
                val doorState = doorStatesBackingStore[dev.unid] ?: continue
                logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: door mode changed, re-querying device options: ${Logging.devAspectStatePolicyAssertionToString(assertion)}")
                // Queued on the door's own unid, like the other per-door tasks.
                executor!!.submit(doorState.doorUnid, doorState.logPrefix, DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
            }
        }
    }

    protected fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {

        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
    }

    fun doorSoftwareUpdate_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: SoftwareUpdateDevActionParams) {

        val logPrefix = logPrefix(door)
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        // A missing bundle is rejected before anything is logged or queued.
        val softwareUpdate = params.softwareUpdate ?: throw IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")
        logger.info(logPrefix + "doorSoftwareUpdate_singleDev: " + DoorRef(door) +
            " softwareUpdate.unid=" + softwareUpdate.unid +
            " filename=" + softwareUpdate.filename +
            " versionNumber=" + softwareUpdate.versionNumber)

        // verify that selected bundle model matches pinned door model
        verifyDoorModelMatchesSoftwareUpdate(door, softwareUpdate, logPrefix)

        executor!!.submit(door.unid, logPrefix, DoorSoftwareUpdateTask(
            EvtDevRef(door), logPrefix,
            softwareUpdate.unid!!,
            softwareUpdate.filename!!,
            softwareUpdate.versionNumber,
            softwareUpdate.path,
            softwareUpdate.devPlatform,
            softwareUpdate.devType,
            softwareUpdate.devMod))
    }

    /**
     * Throws IllegalArgumentException if the SoftwareUpdate bundle is for a different
     * Omni model than door.devMod, or if the door's devMod does not identify a specific
     * model.
     */
    private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, softwareUpdate: SoftwareUpdate, logPrefix: String) {
        // A null result means the door's devMod names no specific model, so the firmware cannot be
        // matched and the update is refused.
        val doorModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.getDevMod()) ?: throw IllegalArgumentException(
            logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
                "(devMod=" + door.getDevMod() + "); cannot safely select firmware bundle. " +
                "Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")

        val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(softwareUpdate.filename ?: "")
            ?: throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from filename '" +
                    softwareUpdate.filename + "' (SoftwareUpdate unid=" + softwareUpdate.unid + ")")

        // The parsed model is compared by its string form against the expected device name.
        if (bundleModel.toString() != doorModel) {
            throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel +
                    "' (from filename '" + softwareUpdate.filename + "') does not match door model '" +
                    doorModel + "' (from devMod=" + door.getDevMod() + ")")
        }
    }

}
