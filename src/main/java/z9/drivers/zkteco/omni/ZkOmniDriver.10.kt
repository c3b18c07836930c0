package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.DoorModeDelta
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.util.Logging

// A door's driver for ZK Omni devices.
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
	private val MAX_REJECTED_ATTEMPTS: Int

	// Example response body:
	// ID=2342&Return=0&CMD=DATA
	private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState,
                                   logPrefix: String) {
		val body = ctx.body()
		logger.info("${logPrefix}doHandleDeviceCmd: " + body)
		val lines = body.split("\r?\n".toRegex())

		val resultLines = mutableListOf<String>()
		var prevDeviceCmd: DeviceCmd? = null
		for (line in lines) {
			if (line.isBlank()) continue
			// A line without "ID=" is payload for the last parsed command. Only a GET OPTIONS
			// result is used; any other such line is logged and dropped.
			if (!line.startsWith("ID=")) {
				logger.info("prevDeviceCmd: $prevDeviceCmd")
				logger.info("non-command-response line: $line")
				if (prevDeviceCmd?.commandType == "GET OPTIONS") {
					doHandleGetOptionsResult(line, ctx, session, door, doorState, logPrefix)
				}
				continue
			}

			val parsedDeviceCmd: DeviceCmd
			try {
				parsedDeviceCmd = DeviceCmd.parse(line)
			} catch (e: Exception) {
				logger.warn("${logPrefix}doHandleDeviceCmd: offending line: $line")
				logger.warn("${logPrefix}doHandleDeviceCmd: failed to parse line: $e", e)
				// A bad line rejects the whole body with 400, but effects of earlier lines in this
				// body stay applied.
				ctx.status(400).result("Invalid body")
				return
			}

			if (parsedDeviceCmd.returnValue != 0) {
				logger.warn("${logPrefix}doHandleDeviceCmd: $parsedDeviceCmd")
			} else {
				logger.info("${logPrefix}doHandleDeviceCmd: $parsedDeviceCmd")
			}

			// Removal under the map's lock claims the spec once, so a repeated ack for the same
			// commandId finds null.
			val syncUpdateSpec: SyncUpdateSpec? = synchronized(doorState.syncUpdateSpecsByCommandId) {
				doorState.syncUpdateSpecsByCommandId.remove(parsedDeviceCmd.commandId)
			}
			// Take the spec off the pending map on the device's ack; the sync state
			// is advanced below only when the device accepted the command.
			doorState.staticState.onAck(parsedDeviceCmd.commandId, parsedDeviceCmd.returnValue)
			// Only a negative return withdraws the expected events; a positive nonzero one keeps
			// them.
			if (parsedDeviceCmd.returnValue < 0)
				doorState.expectedDeviceEvents.withdraw(parsedDeviceCmd.commandId)
			when (val doorModeOutcome = doorState.doorModeConfirmation.onAck(
				parsedDeviceCmd.commandId, parsedDeviceCmd.returnValue)) {
				is DoorModeConfirmation.Outcome.Confirmed -> {
					logger.info("${logPrefix}doHandleDeviceCmd: device confirmed door mode " +
						"${Logging.doorModeToString(doorModeOutcome.doorMode)} " +
						"(commandId=${parsedDeviceCmd.commandId})")
					DbFacade.beginTransactionIfNotActive(session)
					reportDoorMode(session, door, logPrefix, doorModeOutcome.doorMode)
				}
				is DoorModeConfirmation.Outcome.Refused -> {
					val doorMode = Logging.doorModeToString(doorModeOutcome.doorMode)
					logger.warn("${logPrefix}doHandleDeviceCmd: device refused door mode " +
						"$doorMode: ${doorModeOutcome.commandType} " +
						"commandId=${parsedDeviceCmd.commandId} " +
						"${zkOmniReturnCodeText(doorModeOutcome.returnValue)}; the " +
						"previous door mode stays reported")
				}
				null -> {}
			}
			if (syncUpdateSpec == null) {
				// The id is removed when matched, so a second ack with that id falls through to
				// the warning.
				if (doorState.untrackedCommandIds().remove(parsedDeviceCmd.commandId)) {
					// Expected: an untracked command.
				} else if (parsedDeviceCmd.commandType == "SET OPTIONS") {
					// Expected: option commands carry no spec.
				} else if (parsedDeviceCmd.commandType.startsWith("CONTROL DEVICE")) {
					// Expected: device control commands carry no spec.
				} else {
					logger.warn("${logPrefix}doHandleDeviceCmd: no syncUpdateSpec for " +
						"commandId=${parsedDeviceCmd.commandId}")
				}
			} else if (parsedDeviceCmd.returnValue != 0) {
				// A nonzero return means the device rejected this spec's command:
				// sync state NOT advanced. Park the object once it keeps failing.
				val objType = syncUpdateSpec.objType
				val objUnid = syncUpdateSpec.objUnid
				// True only when this rejection makes the object parked, so the event below is
				// raised once per parking.
				val nowParked = doorState.noteRejection(objType, objUnid,
					syncUpdateSpec.objVersion, parsedDeviceCmd.returnValue,
					MAX_REJECTED_ATTEMPTS)
				logger.warn("${logPrefix}doHandleDeviceCmd: device rejected " +
					"commandId=${parsedDeviceCmd.commandId} " +
					"(${parsedDeviceCmd.commandType}) for ${syncUpdateSpec.objType} " +
					"unid=${syncUpdateSpec.objUnid} with " +
					"${zkOmniReturnCodeText(parsedDeviceCmd.returnValue)}; sync state NOT advanced" +
					if (nowParked) "; parked, it will not be re-sent until it changes or " +
						"the door is resynced"
					else "; will retry on the next poll")
				if (nowParked)
					raiseRejectionParkedEvt(session, door, doorState, logPrefix,
						syncUpdateSpec, parsedDeviceCmd.returnValue)
			} else {
				logger.info("${logPrefix}doHandleDeviceCmd: syncUpdateSpec for commandId=${parsedDeviceCmd.commandId}: $syncUpdateSpec")
				val ackObjType = syncUpdateSpec.objType
				val ackObjUnid = syncUpdateSpec.objUnid
				// An accepted command resets the object's rejection count before its sync state
				// advances.
				doorState.clearRejection(ackObjType, ackObjUnid)
				// The sync state is written in the session, so a transaction must be open first.
				DbFacade.beginTransactionIfNotActive(session)
				doorState.syncStateTracker.execute(session, syncUpdateSpec)
			}

			if (parsedDeviceCmd.commandType == "UPGRADE") {
				handleUpgradeResult(session, door, doorState, logPrefix, parsedDeviceCmd)
			}

			// Echoes the ack back, e.g. "ID=2342&Return=0&CMD=DATA".
			val resultLine = "ID=${parsedDeviceCmd.commandId}&Return=${parsedDeviceCmd.returnValue}&CMD=${parsedDeviceCmd.commandType}"
			if (parsedDeviceCmd.returnValue != 0) {
				logger.warn("${logPrefix}doHandleDeviceCmd: $resultLine")
			} else {
				logger.info("${logPrefix}doHandleDeviceCmd: $resultLine")
			}
			resultLines.add(resultLine)
			// Set only for parsed "ID=" lines, so payload lines that follow attach to this
			// command.
			prevDeviceCmd = parsedDeviceCmd
		}

		// With no command lines, the 200 response has an empty body.
		val result = resultLines.joinToString("\r\n\r\n\r\n")
		logger.info("${logPrefix}doHandleDeviceCmd: responding with $result")
		ctx.status(200).result(result)
	}

	private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
		// type=tabledata requests carry table data
		if (ctx.queryParam("type") == "tabledata") {
			// tablename is passed through even when absent, as null.
			doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
			return
		}

		// Otherwise the body carries option values, handled like a GET OPTIONS result
		val body = ctx.body()
		logger.info("${logPrefix}doHandlePostQueryData: " + body)
		// Option values are handled the same way as a GET OPTIONS payload line.
		doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
		val result = "OK"
		logger.info("${logPrefix}doHandlePostQueryData: responding with $result")
		ctx.status(200).result(result)
	}

	private fun reportDoorMode(session: Session, door: Door, logPrefix: String, doorMode: DoorMode) {
		logger.info("${logPrefix}reportDoorMode: " + Logging.doorModeToString(doorMode))
		dbFacade.changeDevAspectState(logPrefix, session, door as Dev,
			DoorModeDelta(doorMode, EvtBuilder(CommonDoorModes.doorModeToEvtCode(doorMode))))
	}
}
