package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.Partitioned
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.dev.Dev
import z9.om.dev.DevType
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType
import z9.presentation.SoftwareVersion
import z9.util.NullSafe
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

  private lateinit var doorStatesBackingStore: DoorStatesBackingStore
  private var executor: RoundRobinScheduledExecutorService? = null

  /** Applies DB changes to controllers and door states. */
  private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
    // Determine if anything needs done: controller inserts, and door Add, Update,
    // Delete so we can start/stop device work.
    val dbFacade = this.dbFacade
    // The session is closed in the finally block, but starting doors and re-querying options
    // happen after it closes. The loop only collects work into these sets.
    val session = dbFacade.openSession()
    // Sets collapse repeated changes for the same door within one batch, so each DoorState is
    // stopped or re-queried at most once.
    val stopDoorStates = HashSet<DoorState>()
    val startDoors = HashSet<Door>()
    val requeryOptionsDoorStates = HashSet<DoorState>()
    try {
      for (change in changes) {
        if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
          if (logger.isDebugEnabled) {
            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
          }
          val current = session.get(Controller::class.java, change.unid)
          if (null != current) {
            logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${ControllerRef(current)}")
            if (servicedByThisDriver(current)) {
              dbFacade.changeDevAspectState("", session, current, //
                  CommStateDelta(CommState.ONLINE),//
                  CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED), //
                  DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)) //
            }
          }
        } else if (change.clazz == Door::class.java) {
          if (logger.isDebugEnabled) {
            logger.debug("onDbChanges_CorrectThread: examining change for class: ${change.clazz}")
          }
          val current = session.get(Door::class.java, change.unid)
          // Find DoorState
          val doorUnid = change.unid!!.toInt()
          val doorState = doorStatesBackingStore.get(doorUnid)
          if (current == null) {
            if (doorState == null) {
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: door deleted, no DoorState, ignoring: $change")
              }
            } else {
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: has DoorState, door deleted: $change")
              }
              stopDoorStates.add(doorState)
            }
          } else /* current != null */ {
            if (logger.isDebugEnabled) {
              logger.debug("onDbChanges_CorrectThread: ${DoorRef(current)}")
            }
            if (doorState == null) {
              if (!servicedByThisDriver(current)) {
                if (logger.isDebugEnabled) {
                  logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                      "not serviced by this driver, no DoorState, ignoring: $change")
                }
              } else /* servicedByThisDriver(current) */ {
                if (logger.isDebugEnabled) {
                  logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                      "serviced by this driver: ${DoorRef(current)}")
                }
                if (!current.enabled) {
                  if (logger.isDebugEnabled) {
                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                        "not enabled, no DoorState, ignoring: $change")
                  }
                } else /* current.enabled */ {
                  if (logger.isDebugEnabled) {
                    logger.debug("onDbChanges_CorrectThread: door inserted: $change")
                  }
                  startDoors.add(current)
                }
              }
            } else /* doorState != null */ {
              if (!servicedByThisDriver(current)) {
                logger.warn("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                    "not serviced by this driver, but has DoorState: $change")
              }
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: door updated, " +
                    "serviced by this driver: ${DoorRef(current)}")
              }

              if (!current.enabled) {
                if (logger.isDebugEnabled) {
                  logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled: $change")
                }
                stopDoorStates.add(doorState)
              } else if (!NullSafe.equals(current.externalId, doorState.doorRef.externalId)) {
                run {
                  if (!NullSafe.equals(current.externalId, doorState.doorRef.externalId)) {
                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                        "disconnecting/reconnecting door updated (externalId changed): $change")
                  }
                }
                stopDoorStates.add(doorState)
                logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                    "adding to startDoors: ${DoorRef(current)}")
                startDoors.add(current)
              } else /* not disable, not disconnect/reconnect */ {
                logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                    "door updated, re-querying device options: $change")
                // An enabled door with an unchanged externalId keeps its DoorState. Only its
                // device options are fetched again.
                requeryOptionsDoorStates.add(doorState)
              }
            }
          }
        }
      }
      if (stopDoorStates.isNotEmpty()) {
        logger.info("onDbChanges_CorrectThread: stopping ${stopDoorStates.size} DoorState")
        for (doorState in stopDoorStates) {
          // The DoorState is removed from the store even when its door row no longer exists. Comm
          // state is cleared only when the row is still there.
          val doorUnid = doorState.doorRef.unid!!.toInt()
          doorStatesBackingStore.remove(doorUnid)
          // Clear the comm state and encryption state
          val door = session.get(Door::class.java, doorState.doorRef.unid)
          if (null != door) {
            val logPrefix = doorState.logPrefix
            dbFacade.changeDevAspectState(logPrefix, session, door,//
                CommStateDelta(null), CommEncryptionStateDelta(null))
          }
        }
      }
      // Commits the controller and door aspect changes before the session is closed.
      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      dbFacade.closeSession(session)
    }

    if (logger.isDebugEnabled) {
      logger.debug("startDoors: ${startDoors.size}")
    }
    // Called once per batch, however many doors were collected.
    if (startDoors.isNotEmpty()) {
      addDoorStates()
    }

    for (doorState in requeryOptionsDoorStates) {
      // Work is submitted per doorUnid. The executor must already be set, or this throws.
      executor!!.submit(doorState.doorUnid, doorState.logPrefix,
          DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
    }
  }

  /**
   * Stamps the ping time first, so updateDoorDevState sees the door as seen just now and reports
   * it ONLINE.
   */
  private fun reportOnline(doorState: DoorState, session: Session) {
    doorState.lastPing = System.currentTimeMillis()
    updateDoorDevState(doorState, session)
  }

  fun updateDoorDevState(doorState: DoorState, session: Session) {
    // 15 minutes is 900,000 ms. A ping 14 minutes old reports ONLINE. One exactly 15 minutes old
    // reports OFFLINE, because the comparison is strict.
    val timeOfflineCutoffMS = 15 * 60 * 1000L
    val commState: CommState?
    val commOfflineReason: CommOfflineReason?
    val commEncryptionState: CommEncryptionState?
    val lastCommStr: String?
    val lastPing = doorState.lastPing
    // A door that has never pinged counts as offline.
    val lastSeenRecently = if (lastPing == null) false else {
      System.currentTimeMillis() - lastPing < timeOfflineCutoffMS
    }
    if (lastSeenRecently) {
      commState = CommState.ONLINE
      commOfflineReason = null
      commEncryptionState = if (doorState.doorDisableEncryption) {
        CommEncryptionState.UNENCRYPTED
      } else {
        CommEncryptionState.ENCRYPTED
      }
      lastCommStr = if (lastPing == null) null else {
        DateTime(lastPing).toString(ObjectModel.ISO_DATE_FORMAT)
      }
    } else /* !lastSeenRecently */ {
      commState = CommState.OFFLINE
      commOfflineReason = null
      commEncryptionState = null
      lastCommStr = null
    }
    val logPrefix = doorState.logPrefix
    // The serial number aspect is rewritten from the door's externalId on every update.
    dbFacade.changeDevAspectState(logPrefix, session, doorState.doorUnid, //
        DataDelta(DevAspect.SERIAL_NUMBER, doorState.doorRef.externalId), //
        CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))//
            .evtDevRef(doorState.doorRef)
            .evtAccountRef(doorState.accountRef)
            .evtPartitionRef(doorState.partitionRef)),//
        CommOfflineReasonDelta(commOfflineReason), //
        CommEncryptionStateDelta(commEncryptionState), //
        DataDelta(DevAspect.LAST_COMM, lastCommStr))
  }

  /**
   * Returns true when o must not be sent to this door.
   */
  private fun skipDueToFilter(doorState: DoorState, o: Any?): Boolean {
    // The account check applies only when the door is bound to an account. An object with no
    // account is kept only if nullAccountMeansAllAccounts allows it.
    if (doorState.accountRef?.unid != null) {
      if (o is AccountLinked) {
        val a = o.account
        if (a == null) {
          if (!DriverBase.nullAccountMeansAllAccounts(o)) {
            if (logger.isDebugEnabled) {
              logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                  "for null Account and !nullAccountMeansAllAccounts")
            }
            return true
          }
        } else if (a.unid != null && a.unid != doorState.accountRef?.unid) {
          if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                "for Account not matching " + doorState.accountRef)
          }
          return true
        }
      }
    }
    if (doorState.partitionRef?.unid != null) {
      if (o is Partitioned) {
        val p = o.partition
        // Unlike accounts, an object with no partition is never skipped here.
        if (p != null && p.unid != null && p.unid != doorState.partitionRef?.unid) {
          if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                "for Partition not matching " + doorState.partitionRef)
          }
          return true
        }
      }
    }
    // Only doors and controlled areas pass. A controlled area is kept without checking parents. A
    // door is kept only if it is this door or has this door in its physicalParent chain.
    if (o is Dev) {
      val devType = o.devType
      if (devType != DevType.DOOR && devType != DevType.CONTROLLED_AREA) {
        if (logger.isDebugEnabled) {
          logger.debug("${doorState.logPrefix}skipDueToFilter=true for devType=$devType")
        }
        return true
      } else if (devType != DevType.CONTROLLED_AREA) {
        check(doorState.doorRef.unid != null) { "DoorState has null doorUnid" }
        val doorUnid = doorState.doorRef.unid!!.toInt()
        var doorOrDescendant = false
        var current: Dev? = o
        // We want o.physicalParent chain to have doorUnid
        while (current != null) {
          if (NullSafe.equals(doorUnid, current.unid)) {
            doorOrDescendant = true
            break
          }
          current = current.physicalParent
        }
        if (!doorOrDescendant) {
          if (logger.isDebugEnabled) {
            logger.debug(doorState.logPrefix + "skipDueToFilter=true for " +
                DevRef(o) + ": !doorOrDescendant")
          }
          return true
        }
      }
    }
    return false
  }

  /**
   * BioSampleData gets a remote tag. Other objects get none.
   */
  private fun buildSyncUpdateSpecUpdate(linkedSyncObjTypes: Set<SyncObjType>?, o: IntUnique): SyncUpdateSpec {
    val remoteTag = if (o is BioSampleData) buildBioSampleDataRemoteTag(o) else null
    val spec = SyncUpdateSpec.buildUpdate(o, remoteTag, null)
    if (spec.objType == SyncObjType.CRED) {
      // The cred holder is attached as a child only when CRED_HOLDER is among the linked types. A
      // null set means no child.
      if (linkedSyncObjTypes?.contains(SyncObjType.CRED_HOLDER) == true) {
        // An objType of CRED is taken to mean o is a Cred. Anything else makes this cast throw.
        val cred = o as Cred
        if (cred.credHolder != null) {
          spec.children = ArrayList()
          spec.children.add(SyncUpdateSpec.buildUpdate(cred.credHolder as IntUnique, null, null))
        }
      }
    }
    return spec
  }

  /**
   * Builds "PREFIX:pin:n". For example, pin 42 with FACE0 gives "BIO:42:2". Returns null when the
   * sample, cred or pin is missing, or when no mapping applies.
   */
  private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
    var out: String? = null
    val sample = bioSampleData.sample
    if (sample != null) {
      val cred = sample.cred
      if (cred != null) {
        val pin = deviceSidePinForCred(cred)
        if (pin != null) {
          // A ZK9 or ZK10 format takes precedence over the technology. Those samples get a BIODATA
          // tag instead of a BIO one.
          when (sample.format) {
            BioFormat.ZK9 -> out = "BIODATA:$pin:9"
            BioFormat.ZK10 -> out = "BIODATA:$pin:10"
            else -> {
              when (sample.technology) {
                BioTechnology.ZK9 -> out = "BIO:$pin:9"
                BioTechnology.ZK10 -> out = "BIO:$pin:10"
                BioTechnology.FP -> {
                  val aspect = sample.aspect
                  if (aspect != null) {
                    // A missing duress flag is treated as not duress.
                    val duress = sample.duress ?: false
                    val fingerId = BioAspectMapping.aspectToFingerId(aspect, duress)
                    // An aspect with no finger id yields no tag.
                    if (fingerId != null) {
                      out = "FP:$pin:$fingerId"
                    }
                  }
                }
                BioTechnology.FACE0 -> out = "BIO:$pin:2"
                BioTechnology.FACE1 -> out = "BIO:$pin:3"
                BioTechnology.FACE2 -> out = "BIO:$pin:4"
                BioTechnology.FACE3 -> out = "BIO:$pin:5"
                BioTechnology.PALM -> out = "BIO:$pin:6"
                BioTechnology.FACE4 -> out = "BIO:$pin:7"
                BioTechnology.MULTITECH -> out = "BIO:$pin:8"
                else -> out = null
              }
            }
          }
        }
      }
    }
    return out
  }

  private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
    // Holidays keep list order, joined by commas without spaces.
    return holidays.joinToString(separator = ",") { it.toString() }
  }
}
