package z9.drivers.zkteco.omni

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.TimeUnit
import org.apache.commons.codec.digest.DigestUtils
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.presentation.SoftwareVersion

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

    /**
     * Volatile so tasks on executor threads see the stop flag without locking.
     */
    @Volatile
    private var stopping = false

    private var executor: RoundRobinScheduledExecutorService? = null
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    inner class DoorResync_singleDevRunnable(
        val doorRef: EvtDevRef,
        val logPrefix: String
    ) : Runnable {
        override fun run() {
            // Checked before claiming, so no claim is taken once the driver is stopping.
            if (stopping) return
            val operation = "DoorResync_singleDevRunnable"
            // Release in the finally below is reached only after a successful claim, so every
            // claim is paired with one release.
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info("${logPrefix}DoorMomentaryUnlockTask: not claimed: $doorRef")
                return
            }
            try {
                val doorState = doorStatesBackingStore[doorRef.unid]
                // Returning here still runs the finally, so the claim is released without
                // persisting anything.
                if (doorState == null) {
                    logger.warn("${logPrefix}DoorResync_singleDevRunnable: No DoorState for $doorRef")
                    return
                }

                doorResync_singleDev_correctThread(doorState)

                // Persist the door state after the resync.
                doorStatesBackingStore.put(doorState)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    /**
     * Reads the already-staged software update file from disk, computes its
     * MD5, and stores an [UpgradeCommand] on the DoorState. An existing
     * pendingUpgradeCommand is replaced (with a warning).
     */
    inner class DoorSoftwareUpdateTask(
        private val doorRef: EvtDevRef,
        val logPrefix: String,
        val softwareUpdateUnid: Int,
        val filename: String,
        val versionNumber: String?,
        val customPath: String?,
        val devPlatform: DevPlatform?,
        val devType: DevType?,
        val devMod: DevMod?
    ) : Runnable {

        override fun run() {
            if (stopping) return
            val operation = "DoorSoftwareUpdateTask"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: not claimed: $doorRef")
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)

                if (doorState.pendingUpgradeCommand != null) {
                    logger.warn(
                        "${doorState.logPrefix}DoorSoftwareUpdateTask: pendingUpgradeCommand already set " +
                            "to ${doorState.pendingUpgradeCommand}; replacing with new bundle"
                    )
                }

                // The file is resolved and hashed before the DoorState is changed, so a missing
                // file leaves any earlier pending command in place.
                val file = resolveSoftwareUpdateFile()
                val bytesLong = file.length()
                // use closes the stream even if hashing throws.
                val md5 = FileInputStream(file).use { DigestUtils.md5Hex(it) }
                val relativeUrl = "softwareUpdate-$softwareUpdateUnid"

                val cmd = UpgradeCommand(0, md5, bytesLong, relativeUrl)
                cmd.softwareUpdateUnid = softwareUpdateUnid
                doorState.pendingUpgradeCommand = cmd
                doorState.lastIssuedUpgradeVersionNumber = versionNumber

                logger.info(
                    "${doorState.logPrefix}DoorSoftwareUpdateTask: queued UPGRADE command " +
                        "for SoftwareUpdate.unid=$softwareUpdateUnid file=${file.path} " +
                        "size=$bytesLong md5=$md5 url=$relativeUrl"
                )

                doorStatesBackingStore.put(doorState)
            } catch (ex: DoorOfflineException) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: doorRef=$doorRef: $ex")
            } catch (ex: Exception) {
                logger.warn("${logPrefix}DoorSoftwareUpdateTask: doorRef=$doorRef: $ex", ex)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }

        private fun resolveSoftwareUpdateFile(): File {
            // Without a configured path the root is the relative "swupdates", resolved against the
            // working directory.
            val rootPath = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath
                ?: "swupdates"
            val subPath = if (customPath.isNullOrBlank()) defaultPath() else customPath
            val file = File(File(rootPath, subPath), filename)
            // isFile is false for directories too, so a path naming a folder is rejected.
            if (!file.isFile) {
                throw FileNotFoundException("SoftwareUpdate file not found on disk: ${file.absolutePath}")
            }
            return file
        }

        private fun defaultPath(): String {
            // Built from enum ordinals with null as 0, so reordering those enums moves the path;
            // e.g. ordinals 2, 5, 1 give "2/5/1" on a '/' separator.
            val plat = (devPlatform?.ordinal ?: 0).toString()
            val type = (devType?.ordinal ?: 0).toString()
            val mod = (devMod?.ordinal ?: 0).toString()
            return plat + File.separator + type + File.separator + mod
        }
    }

    inner class InitialDevStateRunnable: Runnable {
        override fun run() {
            // Failures are only logged; this runnable never reschedules itself.
            try {
                runSafe()
            } catch (ex: Exception) {
                logger.error(ex,ex)
            }
        }

        private fun runSafe() {
            // Mark every ZK Omni API placeholder controller online and encrypted,
            // reporting the current software version.
            val session = dbFacade.openSession()
            try {
                session.run {
                    (createCriteria(Controller::class.java)
                        .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER))
                        .list() as List<Controller>)
                        .forEach {
                            dbFacade.changeDevAspectState(
                                "", this, it,
                                CommStateDelta(CommState.ONLINE),
                                CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                            )
                        }
                    // Commits only when a transaction is active.
                    DbFacade.flushAndCommitIfTransactionActive(this)
                }
            } finally {
                // The session is closed even if a state change throws.
                dbFacade.closeSession(session)
            }
        }
    }

    inner class PeriodicDevStateRunnable : Runnable {

        override fun run() {
            try {
                runSafe()
            } catch (ex: Exception) {
                logger.error(ex,ex)
            }
            // Rescheduling sits outside the try, so a failed pass still queues the next one; each
            // pass starts 15 minutes after the previous one finishes, and the cycle ends once
            // executor is null.
            executor?.schedule(null,PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
        }

        private fun runSafe() {
            // A set, so a door listed twice by the query is submitted only once; the session is
            // closed before any claim or submit.
            val doors = mutableSetOf<Pair<EvtDevRef,EvtAccountRef?>>()
            val session = dbFacade.openSession()
            try {
                session.run{
                    (createCriteria(Controller::class.java)
                        .add(
                            Restrictions.`in`(ObjPropertyAuto.Controller.devMod.propertyName, listOf(
                                DevMod.DOOR_ZK_OMNI,
                                DevMod.DOOR_ZK_OMNI_AC20,
                                DevMod.DOOR_ZK_OMNI_AC30
                            ))
                        ).list() as List<Controller>)
                        .forEach {
                            doors += Pair(
                                EvtDevRef(it),
                                if (it.account == null) null else EvtAccountRef(it.account)
                            )
                        }
                }
            } finally {
                dbFacade.closeSession(session)
            }
            val operation = "PeriodicDevStateRunnable"
            for (pair in doors) {
                // Doors whose claim is refused are skipped this pass and picked up again on the
                // next 15-minute cycle.
                if (driverManagedStateDistributor.claim(pair.first, operation)) {
                    val logPrefix = DriverBase.logPrefix(pair.first, pair.second)
                    executor!!.submit(pair.first.unid, logPrefix, DevStateRunnable_SingleDoor(pair.first, logPrefix))
                }
            }
        }
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY;
    }

}
