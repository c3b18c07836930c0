package z9.drivers.zkteco.omni

import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.cred.bio.BioSampleData
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.Priv
import z9.om.cred.priv.RolePrivBinding
import z9.om.credholder.CredHolder
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.xml.PrivRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

  companion object {
    /** Credentials are pushed as device users with multiple cards. */
    private var MULTI_CARD_USER_MODE_ENABLED = true

  }


  /**
   * Reacts to a change of a [Priv] object on the system: the credentials and the credential-less
   * credHolders bound to it, directly or through a role, are set to an impossible version so they
   * are re-pushed, then the change itself is applied.
   */
  private fun applyPrivChange(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    oRaw: Any?,
  ) {
    // The criteria query and the updates below all run inside this transaction.
    DbFacade.beginTransactionIfNotActive(session)
    if ((oRaw != null) && doorState.syncStateTracker.passesFilters(oRaw)) {
      val priv = oRaw as Priv

      // The credential's access rights depend on the priv — set its version impossible
      // This means force a resync of the affected creds
      //
      // @formatter:off
      val rolesIncludingPriv: List<Priv> =
        (session.createCriteria(RolePrivBinding::class.java)
          .add(Restrictions.eq("priv", priv)).list() as List<RolePrivBinding>).mapNotNull { it.role }
      // @formatter:on

      // All creds related to this priv
      //
      val credUnids = HashSet<Int>()
      // Roles that include the priv are walked too, so credentials bound through a role are also
      // re-pushed.
      for (p in listOf(priv) + rolesIncludingPriv) {
        p.credPrivBindings.forEach { binding -> binding.cred?.let { c -> credUnids.add(c.unid) } }
        p.credHolderPrivBindings.forEach { binding ->
          binding.credHolder?.creds?.forEach { c -> credUnids.add(c.unid) }
        }
      }

      // CredHolders bound to this priv that have no creds are resynced as well.

      val credlessHolderUnids = HashSet<Int>()
      // Holders that have credentials are already covered by their credentials above; only
      // credential-less ones need their own element rewound.
      for (p in listOf(priv) + rolesIncludingPriv) {
        for (chBinding in p.credHolderPrivBindings) {
          val ch = chBinding.credHolder ?: continue
          if (ch.creds.isEmpty()) credlessHolderUnids.add(ch.unid)
        }
      }

      // Mark the credentials and credHolders to be resynced
      //
      var rewound = 0

      for (cardHolderUnid in credlessHolderUnids) {
        val chElem = doorState.syncStateTracker
          .getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, cardHolderUnid)
          ?: continue

        // -1 is the impossible version. Elements already at it are skipped, so rewound counts only
        // new rewinds and no redundant update is issued.
        if (chElem.objVersion == -1) continue
        chElem.objVersion = -1
        session.update(chElem)
        rewound++
      }


      for (credUnid in credUnids) {
        val pinElem = doorState.syncStateTracker
          .getPrimarySyncStateElement(session, SyncObjType.CRED, credUnid)
          ?: continue
        if (pinElem.objVersion == -1) continue
        pinElem.objVersion = -1
        session.update(pinElem)
        rewound++
      }


      if (rewound > 0) {
        logger.info(
          doorState.logPrefix +
          "applyPrivChange: ${PrivRef(priv)} changed; re-pushing the $rewound credential(s) and credential-less credHolder(s) bound to it")
      }

      // The priv itself is applied only after the rewinds, in the same transaction.
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildUpdate(priv, null, null)
      )
    } else {
      // A missing priv, or one the filters reject, is removed from the sync state.
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildDelete(Priv::class.java, element.objUnid)
      )
    }
  }


  /**
   * Reacts to a change of a [DataLayout] object on the system: every data format element of the
   * door is set to an impossible version so it is re-evaluated, then the change itself is applied.
   */
  private fun applyDataLayoutChange(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    oRaw: Any? /* Layout or null*/
  ) {
    DbFacade.beginTransactionIfNotActive(session)

    // Force a resync of the device data format and any existing data on the device
    //
    var rewound = 0
    // Every data format is rewound, whatever the layout change was.
    for (df in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.DATA_FORMAT)) {
      if (df.objVersion == -1) continue
      df.objVersion = -1
      session.update(df)
      rewound++
    }

    if (rewound > 0) {
      logger.info(
        doorState.logPrefix +
        "applyDataLayoutChange: DataLayout unid=${element.objUnid} changed; re-evaluating $rewound data format(s)")
    }

    // As with a priv, the layout is applied only after the rewinds, and a missing or filtered-out
    // layout is deleted.
    if ((oRaw != null) && doorState.syncStateTracker.passesFilters(oRaw)) {
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildUpdate(oRaw as IntUnique, null, null)
      )
    } else {
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildDelete(DataLayout::class.java, element.objUnid)
      )
    }
  }


  private fun addCredRevocation(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    pojoClass: Class<Any>,
    cred: Cred?,
    spec: SyncUpdateSpec,
    revokedPinsThisBatch: MutableSet<Int>,
    taskElements: MutableList<ApiSyncTaskElement>,
  ) {
    // Elements without a unid are skipped
    if (element.unid == null) return

    // A credential already revoked on this door is only applied to the sync state
    //
    val alreadyRevoked = element.remoteTag == "REVOKED"
    val rev = if (alreadyRevoked) null else buildCredRevocation(doorState, session, element, cred)
    // The set's add returns false for a pin already revoked in this batch, so a whole-user delete
    // is queued only once per pin. Per-card revocations skip this check because each one ends a
    // different card.
    if (rev != null && (rev.perCardOnly || revokedPinsThisBatch.add(rev.pin))) {
      // A holder kept by its own grant is marked as pushed here, and a whole-user delete marks it
      // as not pushed. A per-card revocation without the grant leaves the mark unchanged.
      if (rev.keptByCredHolderGrant) setCredHolderElementPushedHere(doorState, session, rev.pin, true)
      else if (!rev.perCardOnly) setCredHolderElementPushedHere(doorState, session, rev.pin, false)

      // @formatter:off
      if (rev.perCardOnly && (rev.cardNoHex == null)) {
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
          "door, but it carries no card and device user ${rev.pin} keeps access through another credential; " +
          "nothing to send")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return
      }
      if (rev.cardStillCarriedBy != null) {
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
            "door, but card ${rev.cardNoHex} of device user ${rev.pin} is also carried by " +
            "credential ${rev.cardStillCarriedBy}, which does; leaving the card as it is")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return
      }
      if (rev.perCardOnly)
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
          "door; marking card ${rev.cardNoHex} of device user ${rev.pin} lost")
      else
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
               "door; deleting device user ${rev.pin} and ${rev.bioElements.size} biometric(s)")
      // @formatter:on

      taskElements +=
        ApiSyncTaskElement(
          element,
          objType = SyncObjType.CRED,
          pojoClass = pojoClass,
          objUnid = element.objUnid,
          pojo = cred,
          spec
        ).also { it.apiDelete = rev }

      return
    }

    // A null revocation for a credential not already revoked means the device user is unknown. A
    // duplicate pin in this batch falls through without this warning.
    if (rev == null && !alreadyRevoked) {
      logger.warn(
        doorState.logPrefix + "addCredRevocation: cannot tell which device user " +
        "credential ${element.objUnid} was pushed as (remoteTag=${element.remoteTag}); " +
        "a door resync reconciles the device user table")
    }

    // Nothing to send: the change is only applied to the sync state
    //
    DbFacade.beginTransactionIfNotActive(session)
    doorState.syncStateTracker.execute(session, spec)
  }


  /**
   * Works out what revoking the credential of [element] on this door takes.
   * @return null when the device user the credential was pushed as cannot be told
   */
  private fun buildCredRevocation(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    cred: Cred?,
  ): CredRevocation? {

    // Single card user mode: the device user is the credential itself
    //
    if (!MULTI_CARD_USER_MODE_ENABLED) {
      return CredRevocation(
        pin = element.objUnid, cardNoHex = null, perCardOnly = false,
        bioElements = bioElementsForPin(doorState, session, element.objUnid))
    }


    // Identify the device user first from the parsed remoteTag, falling back to the
    // credential's credHolder when there is no tag.
    //
    val parsed = parseMulCardCredRemoteTag(element.remoteTag)

    val unid  = parsed?.first
      ?: (cred?.credHolder?.unid
        ?: // without a tag or a credHolder the device user is unknown
        return null)

    // An empty tag part stays null here; only a missing tag falls back to the card number in hex,
    // e.g. 255 gives "ff".
    val cardNoHex = if (parsed != null) parsed.second else cred?.cardPin?.credNum?.toString(16)

    val credHolder = session.get(CredHolder::class.java, unid)

    // While the holder still opens the door through anything but this credential, the device user
    // stays and only this credential's card is ended.
    if (credHolder != null && credHolderOpensDoor(doorState, credHolder, excludingCredUnid = element.objUnid)) {
      // True when the holder has no credential other than this one, so its remaining access can
      // only come from a grant on the holder itself.
      val keptByGrant = credHolder.creds.none { it.unid != element.objUnid }

      // A credential without a card leaves nothing per-card to do.
      if (cardNoHex == null) {
        return CredRevocation(
          pin = unid, cardNoHex = null, perCardOnly = true, bioElements = emptyList(),
          keptByCredHolderGrant = keptByGrant)
      }

      // The card is only actually ended when no other (still-valid) credential of the same
      // holder that opens the door carries it.
      val otherCarrier = credHolder.creds
        .firstOrNull {
          (it.unid != element.objUnid) &&
          ((it.cardPin?.credNum?.toString(16)).equals(cardNoHex, ignoreCase = true)) &&
          doorState.domain2ZkOmni.getCredValidity(it) && credOpensDoor(doorState, it)
        }
        ?.unid
      return CredRevocation(
        pin = unid, cardNoHex = cardNoHex, perCardOnly = true, bioElements = emptyList(),
        cardStillCarriedBy = otherCarrier, keptByCredHolderGrant = keptByGrant)
    }

    // The holder is gone or no longer opens the door, so the whole device user and its biometrics
    // are deleted.
    return CredRevocation(
      pin = unid, cardNoHex = null, perCardOnly = false, bioElements = bioElementsForPin(doorState, session, unid))
  }


  /**
   * Appends the delete commands of a credential revocation:
   * - per card only: a [MulCardUser] update for the ended card.
   * - otherwise: the device user delete followed by one delete per biometric.
   */
  private fun addCredRevocationCommands(
    doorState: DoorState,
    commandBuilder: CommandBuilder,
    revocation: CredRevocation,
    credSpec: SyncUpdateSpec
  ) {
    // The sync update spec of each command, by command id
    val acks = linkedMapOf<Int, SyncUpdateSpec>()


    // Per card only: update the ended card
    //
    if (revocation.perCardOnly) {
      // addCredRevocation returns before queuing a per-card revocation with no card, so cardNoHex
      // is set whenever a command is built from it.
      val cmd = commandBuilder.update(MulCardUser(revocation.pin, revocation.cardNoHex!!, 1, 1, null, null, null))

      acks[cmd.commandId] = credSpec
    } else {
      // The biometrics of the device user that can be deleted, each with its delete

      val bioDeletes = revocation.bioElements.mapNotNull { e ->
        PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(e))?.let { e to it }
      }

      // Delete the device user and its biometrics
      //
      val commands = PinRevocation.deleteUser(commandBuilder, revocation.pin, MULTI_CARD_USER_MODE_ENABLED, bioDeletes.map { (_, tag) -> tag })
      // Index 0 is the user delete and is acked with the credential spec. With two deletable
      // biometrics the commands are [user, bio0, bio1], acked as [credSpec, delete bio0, delete
      // bio1]. Biometrics without a delete tag were dropped above and get no ack.
      commands.forEachIndexed { index, cmd ->
        // The commands after the first one map one to one onto bioDeletes
        val bioIndex = index - 1

        val spec =
          if (bioIndex in bioDeletes.indices) {
            val (e, _) = bioDeletes[bioIndex]
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, e.objUnid)
          } else credSpec

        acks[cmd.commandId] = spec
      }
    }

    // The acks are built locally and added under the map's lock in one step, so code locking the
    // map sees all of this revocation's acks or none.
    synchronized(doorState.syncUpdateSpecsByCommandId) { doorState.syncUpdateSpecsByCommandId.putAll(acks) }
  }

}
