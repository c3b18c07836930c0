package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.devstatedelta.DataDelta
import z9.drivers.DriverBase
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.ZkOmniDoorDevModConfig
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.bio.BioTechnology
import z9.om.dev.ApbMethod
import z9.om.dev.Dev
import z9.om.dev.DevModConfigType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.MultiCredDoorAccessRestrictionElement
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.util.Logging

/**
 * Driver for ZKTeco devices speaking the "Omni" protocol, where each device
 * corresponds to a single door.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {

  /**
   * MulCardUserFunOn is pushed as 1 while this is true and as 0 otherwise, whenever the device
   * reports a different value.
   */
  companion object {

    /** Target value for the device's MulCardUserFunOn option. */
    private var MULTI_CARD_USER_MODE_ENABLED = true
  }

  /**
   * Compares the options reported by the device with the values the door config calls for. Only
   * differing options go into one pending SET OPTIONS command. Multi-card and first-card records
   * are spooled, static state is reconciled, the door mode is reported, and the firmware version
   * is stored.
   */
  private fun doHandleGetOptionsResult(
    body: String,
    ctx: Context,
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String,
  ) {
    // parse form data
    val deserializer = CommaSeparatedFormDataDeserializer()
    val properties: Map<*, *>
    // Failures are logged and rethrown before any door state is touched.
    try {
      properties = deserializer.deserialize(body)
    }
    catch (exception: Exception) {
      logger.warn("${doorState.logPrefix}doHandleGetOptionsResult: Unable to deserialize form data: $exception", exception)
      throw exception
    }

    // A missing option yields null, which never equals a desired value, so an option the device
    // doesn't report is always pushed. A non-String value throws ClassCastException.
    val firmwareVersion = properties["FirmVer"] as String?
    val machineTz = properties["MachineTZ"] as String?
    val daylightSavingsTimesOn = properties["DaylightSavingTimeOn"] as String?
    val daylightSavingsTimeMode = properties["DLSTMode"] as String?
    val dateFormatFunctionOn = properties["DateFmtFunOn"] as String?

    // User StartTime/EndTime are always sent in the DateFmtFunOn=1 encoding; warn when the device
    // doesn't report that option enabled.
    if (dateFormatFunctionOn != "1") {
      logger.warn("${logPrefix}doHandleGetOptionsResult: device reports DateFmtFunOn=$dateFormatFunctionOn " +
          "(firmware $firmwareVersion); user StartTime/EndTime are sent in the DateFmtFunOn=1 encoding, " +
          "which only firmware v2.3.0 or later supports")
    }

    doorState.refreshTimeZone(door)

    // The door's time zone id, falling back to the server's default zone.
    val doorTimeZone = DbFacade.getTimeZone(door as Dev, DateTimeZone.getDefault().id)
    // forID throws IllegalArgumentException for an unrecognised zone id.
    val doorTz = DateTimeZone.forID(doorTimeZone)
    // standard (non-DST) offset of the door timezone
    val standardOffset = doorTz.getStandardOffset(System.currentTimeMillis())
    val ignoreDaylightSavings = door.ignoreDaylightSavings ?: false
    logger.info("${logPrefix}doHandleGetOptionsResult: doorTimeZone=$doorTimeZone, standardOffset=$standardOffset, " +
        "ignoreDaylightSavings=$ignoreDaylightSavings, reported MachineTZ=$machineTz " +
        "DaylightSavingTimeOn=$daylightSavingsTimesOn DLSTMode=$daylightSavingsTimeMode")

    val machineTzStr = doorState.domain2ZkOmni.formatTimeZoneOffset(standardOffset)
    // DaylightSavingTimeOn follows ignoreDaylightSavings; DLSTMode is left untouched.
    val desiredDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

    // comma-separated list of options for the SET OPTIONS command
    var newProperties = ""

    if (machineTz != machineTzStr) {
      logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ needs to be updated ${machineTz}->${machineTzStr}")
      // The separator is added only between entries, e.g. "MachineTZ=...,Door1InTimeAPB=60".
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "MachineTZ=${machineTzStr}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ is already correct: ${machineTz}")
    }
    if (daylightSavingsTimesOn != desiredDaylightSavingsTimesOn) {
      logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated ${daylightSavingsTimesOn}->" +
        desiredDaylightSavingsTimesOn)
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "DaylightSavingTimeOn=${desiredDaylightSavingsTimesOn}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: ${daylightSavingsTimesOn}")
    }

    val door1InTimeApb = properties["Door1InTimeAPB"] as String?
    // when the door doesn't use timed door APB, the duration is zero
    var doorApbDurationSeconds = 0
    val apbConfig = door.doorConfig?.apbConfig
    // Timed APB counts only for the DOOR method with apbTimed explicitly true; a null apbTimed
    // leaves the duration at 0.
    if ((apbConfig != null) && (apbConfig.apbMethod == ApbMethod.DOOR) && (apbConfig.apbTimed == true)) {
      // default duration of 60 seconds
      doorApbDurationSeconds = apbConfig.apbTimedDuration ?: 60
    }
    // The values are compared as decimal strings, so a reported "060" differs from "60" and is
    // rewritten.
    val doorApbDurationSecondsStr = "$doorApbDurationSeconds"
    if (door1InTimeApb != doorApbDurationSecondsStr) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB needs to be updated ${door1InTimeApb}->${doorApbDurationSecondsStr}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1InTimeAPB=${doorApbDurationSecondsStr}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB is already correct: ${door1InTimeApb}")
    }

    // Multi-card user function
    val mulCardUserFunOn = properties["MulCardUserFunOn"] as String?
    val desiredMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"
    if (mulCardUserFunOn != desiredMulCardUserFunOn) {
      logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn needs to be updated ${mulCardUserFunOn}->${desiredMulCardUserFunOn}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "MulCardUserFunOn=${desiredMulCardUserFunOn}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn is already correct: ${mulCardUserFunOn}")
    }
    // enable multi-card door opening when the door has a multi-credential access restriction configured
    val door1MultiCardOpenDoor = properties["Door1MultiCardOpenDoor"] as String?
    val multiCredRestriction = door.doorConfig?.multiCredDoorAccessRestriction
    // Multi-card opening is enabled whenever a restriction exists, even one with no elements.
    val multiCardEnabled = (multiCredRestriction != null)
    val desiredMultiCardOpenDoor = if (multiCardEnabled) "1" else "0"
    logger.info("${logPrefix}doHandleGetOptionsResult: multiCredRestriction=${multiCredRestriction?.unid}, " +
        "multiCardEnabled=$multiCardEnabled, reported Door1MultiCardOpenDoor=$door1MultiCardOpenDoor")
    if (door1MultiCardOpenDoor != desiredMultiCardOpenDoor) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated ${door1MultiCardOpenDoor}->${desiredMultiCardOpenDoor}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1MultiCardOpenDoor=${desiredMultiCardOpenDoor}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: ${door1MultiCardOpenDoor}")
    }

    // convert MultiCredDoorAccessRestriction to MultiMCard records
    if (multiCardEnabled && multiCredRestriction != null) {
      buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
    }
    else {
      // Multi-card disabled: clear any stale group mappings
      doorState.credHolderTypeGroupMap.clear()
    }

    // First-card door opening follows the default door mode's firstCredUnlock.
    val door1FirstCardOpenDoor = properties["Door1FirstCardOpenDoor"] as String?
    val defaultDoorMode = door.doorConfig?.defaultDoorMode
    val firstCardEnabled = (defaultDoorMode?.firstCredUnlock == true)
    val desiredFirstCardOpenDoor = if (firstCardEnabled) "1" else "0"
    logger.info("${logPrefix}doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=${defaultDoorMode?.firstCredUnlock}, " +
        "firstCardEnabled=$firstCardEnabled, reported Door1FirstCardOpenDoor=$door1FirstCardOpenDoor")
    if (door1FirstCardOpenDoor != desiredFirstCardOpenDoor) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated ${door1FirstCardOpenDoor}->${desiredFirstCardOpenDoor}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1FirstCardOpenDoor=${desiredFirstCardOpenDoor}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: ${door1FirstCardOpenDoor}")
    }
    if (firstCardEnabled) {
      buildFirstCardRecords(doorState, door, session, logPrefix)
    }
    else {
      // First-card disabled: clear the device's FirstCard records.
      val cmdBuilder = CommandBuilder(doorState.commandId, logPrefix)
      // With first-card disabled, this delete-all is spooled on every options result, and the
      // command ID advances only when the builder produced commands.
      cmdBuilder.delete(FirstCardDelete.ALL)
      val commands = cmdBuilder.build()
      if (commands.isNotEmpty()) {
        doorState.pendingFirstCardCommands = commands
        doorState.commandId = cmdBuilder.commandId
        logger.info("${logPrefix}doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
      }
    }

    // Keep the cached NewVFStyles when the device reports none or a blank value.
    val reportedNewVfStyles = properties["NewVFStyles"] as String?
    if ((reportedNewVfStyles != null) && reportedNewVfStyles.isNotBlank()) {
      doorState.newVfStyles = reportedNewVfStyles
    }

    // This must run after newVfStyles is refreshed above, so the style check uses the value the
    // device just reported, or the cached one when it reported none.
    val door1VerifyType = properties["Door1VerifyType"] as String?
    val newVerifyStyle: Boolean = DoorVerifyType.isNewStyle(doorState.newVfStyles, door1VerifyType)

    val effectiveDoorMode: DoorMode = effectiveDevStateMgr.effectiveDoorMode(door, DEFAULT_DOOR_MODE)

    // bio-only technology configured on the door's ZK Omni device module, if any
    val devModConfig = door.devModConfig
    // The type check guards the cast; proxySafeCast lets a Hibernate proxy be cast to the concrete
    // config class.
    val bioOnly: BioTechnology? = if (devModConfig?.type == DevModConfigType.DOOR_ZK_OMNI)
      ObjectModel.proxySafeCast(devModConfig, ZkOmniDoorDevModConfig::class.java).bioOnlyTechnology else null
    val desiredDoor1VerifyType = DoorVerifyType.toVerifyType(effectiveDoorMode, newVerifyStyle, doorState.newVfStyles, bioOnly)
    logger.info("${logPrefix}doHandleGetOptionsResult: effectiveDoorMode=${Logging.doorModeToString(effectiveDoorMode)}, bioOnlyTechnology=$bioOnly, NewVFStyles=${doorState.newVfStyles}, newVerifyStyle=$newVerifyStyle, reported Door1VerifyType=$door1VerifyType, target Door1VerifyType=$desiredDoor1VerifyType")

    // Door1VerifyType follows the effective door mode when it maps to one; a door mode that cannot be
    // expressed leaves it untouched. A static-holding mode is enforced by CONTROL DEVICE instead.
    val staticState = DoorStaticState.of(effectiveDoorMode)
    // doorMode ends up true in every branch except the one where the mode cannot be expressed;
    // that branch clears any pending door-mode confirmation further down.
    var doorMode = false               // the door mode is enforced on the device
    var verifyTypeWillChange = false   // SET OPTIONS carries the Door1VerifyType change
    if (staticState != DoorStaticState.NONE) {
      logger.info("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} is enforced as $staticState by CONTROL DEVICE; leaving Door1VerifyType=$door1VerifyType")
      doorMode = true
    }
    else if (desiredDoor1VerifyType == null) {
      logger.warn("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} cannot be expressed as a device verification mode (newVerifyStyle=$newVerifyStyle); leaving Door1VerifyType=$door1VerifyType")
    }
    else if (!DoorVerifyType.matches(door1VerifyType, desiredDoor1VerifyType, newVerifyStyle)) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1VerifyType needs to be updated ${door1VerifyType}->${desiredDoor1VerifyType}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1VerifyType=${desiredDoor1VerifyType}"
      verifyTypeWillChange = true
      doorMode = true
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1VerifyType is already correct: ${door1VerifyType}")
      doorMode = true
    }

    val appliedStaticState = doorState.staticState.applied
    // Static state is reconciled even when the mode isn't expressible; the NONE target is passed
    // too.
    val staticStateCommands = doorState.staticState.reconcile(staticState)
    logger.info("${logPrefix}doHandleGetOptionsResult: static state target=$staticState applied=$appliedStaticState -> CONTROL DEVICE $staticStateCommands")

    // The door mode is reported right away, or once the device acknowledges the pushes that apply it.
    if (doorMode) {
      // A non-null result is reported now; null means the report waits until the device
      // acknowledges the SET OPTIONS and/or CONTROL DEVICE pushes flagged here.
      val confirmedDoorMode = doorState.doorModeConfirmation.expect(
        effectiveDoorMode, verifyTypeWillChange, staticStateCommands.isNotEmpty())
      if (confirmedDoorMode != null) {
        reportDoorMode(session, door, logPrefix, confirmedDoorMode)
      }
      else {
        logger.info("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} is reported once the device acknowledges it (SET OPTIONS: $verifyTypeWillChange, CONTROL DEVICE: ${staticStateCommands.isNotEmpty()})")
      }
    }
    else {
      doorState.doorModeConfirmation.clear()
    }

    if (newProperties.isNotEmpty()) {
      logger.info("${logPrefix}doHandleGetOptionsResult: setting pendingSetOptionsCommand using: $newProperties")
      val parms = newProperties
      doorState.pendingSetOptionsCommand = SetOptionsCommand(0, parms)
    }
    else {
      // Clearing it when everything matches keeps an earlier, already-satisfied SET OPTIONS from
      // being sent.
      doorState.pendingSetOptionsCommand = null
    }

    // Update the firmware version if provided
    if (firmwareVersion != null) {
      // unid!! throws if the door reference has no unid; the version is only recorded when the
      // device reports FirmVer.
      dbFacade.changeDevAspectState(
          doorState.logPrefix, session, doorState.doorRef.unid!!.toInt(),
          DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
    }
  }

  /**
   * Build Multi Card mapping records from a MultiCredDoorAccessRestriction.
   *
   * This allocates CredHolderTypeGroups for each CredHolderType in the restriction,
   * then builds the MultiMCard record that the device uses for multi-card validation.
   * A delete-all is sent in the same batch as the update to replace stale records.
   */
  private fun buildMultiCardMappings(
      doorState: DoorState,
      restriction: MultiCredDoorAccessRestriction,
      session: Session,
      logPrefix: String,
  ) {
    val domain2ZkOmni = doorState.domain2ZkOmni

    // Allocate CredHolderTypeGroups for all CredHolderTypes in this restriction
    val elements = restriction.elements ?: emptySet<MultiCredDoorAccessRestrictionElement>()
    // Elements without a credential-holder type or its unid get no group.
    for (element in elements) {
      val credHolderType = element.credHolderType
      if ((credHolderType != null) && (credHolderType.unid != null)) {
        try {
          // A group limit overflow is logged and skipped; the restriction conversion below may
          // then fail and be skipped as well.
          doorState.credHolderTypeGroupMap.assignNextGroup(credHolderType.unid!!.toInt())
        }
        catch (e: MaxCredHolderTypeGroupException) {
          logger.warn("${logPrefix}buildMultiCardMappings: ${e.message}")
        }
      }
    }

    val cmdBuilder = CommandBuilder(doorState.commandId, logPrefix)
    // Door 1 matches the Door1* options set in the options handler.
    val doorNo = 1 // the device drives a single door

    // Delete all existing multi-card records, then add the current one in the same batch
    cmdBuilder.delete(MultiMCardDelete.ALL)
    try {
      val multiMCard = domain2ZkOmni.toMultiMCard(
          restriction, doorNo, 0, doorState.credHolderTypeGroupMap)
      cmdBuilder.update(multiMCard)
      logger.info("${logPrefix}buildMultiCardMappings: Added MultiMCard for restriction unid=${restriction.unid}")
    }
    catch (e: UnconvertableDomainObjectException) {
      logger.warn("${logPrefix}buildMultiCardMappings: Skipping restriction unid=${restriction.unid}: ${e.message}")
    }

    val commands = cmdBuilder.build()
    if (commands.isNotEmpty()) {
      // Spool the commands and advance the shared command ID counter
      doorState.pendingMultiMCardCommands = commands
      // Advancing the shared counter only after a non-empty build keeps later builders numbering
      // on from these commands.
      doorState.commandId = cmdBuilder.commandId
      logger.info("${logPrefix}buildMultiCardMappings: Built ${cmdBuilder.commands.size} multi-card commands")
    }
    else {
      // Null ensures an earlier multi-card batch isn't resent.
      doorState.pendingMultiMCardCommands = null
      logger.info("${logPrefix}buildMultiCardMappings: No multi-card commands to send")
    }
  }
}
