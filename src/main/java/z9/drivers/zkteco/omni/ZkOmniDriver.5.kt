package z9.drivers.zkteco.omni

import io.javalin.http.Context
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DriverBase
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.credholder.CredHolder
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Door
import z9.util.Bytes
import z9.util.Logging

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver(
) : DriverBase()
{
    companion object
    {
        // Chooses how lookupCredForBioPin reads a device pin: true treats it as a CredHolder unid,
        // false as a Cred unid. @JvmStatic exposes it as a static field to Java callers.
        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED = true
    }

    private val recordDeserializer = RecordDeserializer()


    private fun doHandlePostTableRequest_RealTimeLog(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()
        // Parsing runs before the DoorState check, so a malformed body gets 400 even when no
        // DoorState exists.
        val rtLog = try
        {
            recordDeserializer.deserialize(body, RtLog::class)
        }
        catch (e: Exception)
        {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Offending RtLog body: $body")
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: Unable to deserialize RtLog: $e", e)
            ctx.status(400)
            return
        }
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $rtLog")

        if (doorState == null)
        {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: no DoorState")
            ctx.status(404)
            return
        }

        // This local shadows the door parameter. Everything below uses the Door loaded through
        // doorState.doorRef.
        val door = session.get(Door::class.java, doorState.doorRef.unid)
        if (door == null)
        {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: no Door")
            ctx.status(404)
            return
        }

        // Check if this is a device echo of a command we sent
        if (doorState.expectedDeviceEvents.consume(rtLog.event, rtLog.toString(), System.currentTimeMillis()))
        {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: event ${rtLog.event} is the device's record of a command this driver sent; not saved")
            ctx.status(200).result("OK")
            return
        }

        // A REMOTE_UNLOCK while the lockdown was cancelled elsewhere: queue GET OPTIONS
        // to reconcile the door's static state.
        if (rtLog.event == EventCode.REMOTE_UNLOCK.code &&
            doorState.staticState.lockdownCancelledElsewhere())
        {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: the lockdown was cancelled outside Z9; queuing GET OPTIONS to reconcile the door's static state")
            doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        }

        // Any conversion failure yields no events, and the request still answers 200.
        val evtBuilders: List<EvtBuilder> = try
        {
            doorState.domain2ZkOmni.toEvtBuilders(rtLog, session, door, doorState.accountRef)
        }
        catch (e: SkipDomainObjectException)
        {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            emptyList()
        }
        catch (e: UnconvertableDomainObjectException)
        {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            emptyList()
        }
        catch (e: Exception)
        {
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: $e")
            emptyList()
        }

        evtBuilders.forEach {
            // Events ignored by configuration are never saved. Only a non-null result from the
            // save is logged.
            if (!DbFacade.ignoreBasedOnConfig(it, door))
            {
                val evt = dbFacade.saveEvtIfNotDuplicate(logPrefix, session, it)
                if (evt != null)
                {
                    logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: ${Logging.evtToString(evt)}")
                }
            }
        }

        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: $result")
        ctx.status(200).result(result)
    }


    private fun doHandlePostTableRequest_RealTimeState(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState")
        val body = ctx.body()
        val lines = body.split(Regex("\r?\n")).apply {
            this.forEach { line ->
                logger.info(" $line")
            }
        }

        // The last line is used only for logging and the empty check. The whole body is
        // deserialized.
        val line = lines.lastOrNull()
        if (line == null)
        {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: no lines")
        }
        else
        {
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $line")
            val realTimeState = try
            {
                recordDeserializer.deserialize(body, RealTimeState::class)
            }
            catch (e: Exception)
            {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Offending RealTimeState line: $line")
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Unable to deserialize RealTimeState: $e", e)
                ctx.status(400)
                return
            }
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $realTimeState")

            // Only the alarm, sensor and relay fields are turned into device state.
            val alarm = realTimeState.alarm
            // A hex string that fails to decode leaves alarm state unchanged, and sensor and relay
            // are still processed.
            val alarmBytes = try { Bytes.fromHexString(alarm) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null }
            // At least 8 decoded bytes are required, but only byte 0 is read. For example,
            // "2100000000000000" gives byte 0 = 0x21, so bits 0 and 5 are set: DOOR_FORCED active
            // and off primary power.
            val alarmByte0 = if (alarmBytes != null && alarmBytes.size < 8)
            {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null
            }
            else
            {
                alarmBytes?.get(0)
            }
            if (alarmByte0 != null)
            {
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: alarmByte0=$alarmByte0")
                // Byte.toInt() sign-extends, but the masks only test the low 8 bits. A byte of
                // -128 still sets bit07 alone.
                val bit00 = (alarmByte0.toInt() and 0x01) != 0
                val bit01 = (alarmByte0.toInt() and 0x02) != 0
                val bit02 = (alarmByte0.toInt() and 0x04) != 0
                val bit03 = (alarmByte0.toInt() and 0x08) != 0
                val bit04 = (alarmByte0.toInt() and 0x10) != 0
                val bit05 = (alarmByte0.toInt() and 0x20) != 0
                val bit06 = (alarmByte0.toInt() and 0x40) != 0
                val bit07 = (alarmByte0.toInt() and 0x80) != 0

                // This handler never null-checks doorState, and !! throws when none was passed.
                // All seven aspects are written together, so a clear bit resets its aspect to
                // normal or inactive.
                dbFacade.changeDevAspectState(
                    doorState!!.logPrefix,
                    session,
                    doorState.doorRef.unid,
                    ActivityStateDelta(DevAspect.DOOR_FORCED, if (bit00) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    ActivityStateDelta(DevAspect.DOOR_HELD, if (bit04) ActivityState.ACTIVE else ActivityState.INACTIVE),
                    TamperStateDelta(if (bit01) TamperState.TAMPER else TamperState.NORMAL),
                    PowerStateDelta(if (bit05) PowerState.OFF_PRIMARY_POWER else PowerState.PRIMARY_POWER),
                    BatteryStateDelta(if (bit06) BatteryState.BATTERY_FAIL else BatteryState.BATTERY_OK),
                    TamperStateDelta(DevAspect.SECONDARY_TAMPER, if (bit07) TamperState.TAMPER else TamperState.NORMAL),
                    ExternalStateDelta(DevAspect.EXTERNAL_0, if (bit02) { if (bit03) "Duress PIN | Fingerprint" else "Duress PIN" } else { if (bit03) "Duress Fingerprint" else null })
                )
            }

            // Only bit 0 of each first byte is used. An empty or undecodable value gives null,
            // which leaves that aspect untouched.
            val sensorByte0 = try { Bytes.fromHexString(realTimeState.sensor).getOrNull(0) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid sensor: ${realTimeState.sensor}")
                null }
            val relayByte0 = try { Bytes.fromHexString(realTimeState.relay).getOrNull(0) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid relay: ${realTimeState.relay}")
                null }
            if (sensorByte0 != null || relayByte0 != null)
            {
                val doorOpen = sensorByte0?.let { (it.toInt() and 0x01) != 0 }
                val lockReleased = relayByte0?.let { (it.toInt() and 0x01) != 0 }
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: sensor=${realTimeState.sensor} -> doorOpen=$doorOpen, relay=${realTimeState.relay} -> lockReleased=$lockReleased")

                // Only the aspects that were decoded are sent. A missing sensor does not clear
                // DOOR_OPEN.
                val deltas = mutableListOf<DevAspectStateDelta>()
                if (doorOpen != null)
                {
                    deltas.add(ActivityStateDelta(DevAspect.DOOR_OPEN, if (doorOpen) ActivityState.ACTIVE else ActivityState.INACTIVE))
                }
                if (lockReleased != null)
                {
                    deltas.add(ActivityStateDelta(DevAspect.DOOR_UNLOCKED, if (lockReleased) ActivityState.ACTIVE else ActivityState.INACTIVE))
                }
                if (deltas.isNotEmpty())
                {
                    dbFacade.changeDevAspectState(
                        doorState!!.logPrefix,
                        session,
                        doorState.doorRef.unid,
                        *deltas.toTypedArray()
                    )
                }
            }
        }

        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $body")
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: $result")
        ctx.status(200).result(result)
    }


    /**
     * The operation log is only logged and acknowledged. Nothing is stored.
     */
    private fun doHandlePostTableRequest_OperLog(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog")
        val body = ctx.body()
        val lines = body.split(Regex("\r?\n"))
        lines.forEach {
            logger.info(" $it")
        }

        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $body")
        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_OperLog: $result")
        ctx.status(200).result(result)
    }


    /**
     * The attendance log is only logged and acknowledged. Nothing is stored.
     */
    private fun doHandlePostTableRequest_AttLog(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog")
        val body = ctx.body()
        val lines = body.split(Regex("\r?\n"))
        lines.forEach {
            logger.info(" $it")
        }

        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $body")
        val result = "OK"
        logger.info("${logPrefix}doHandlePostTableRequest_AttLog: $result")
        ctx.status(200).result(result)
    }


    private fun doHandlePostTableRequest_TableData(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String, dataTableName: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_TableData dataTableName=$dataTableName")
        // The match is exact and case-sensitive. Any other table name is logged and answered 200
        // without being stored.
        when (dataTableName)
        {
            "templatev10" -> {
                doHandlePostTableRequest_TemplateV10(ctx, session, door, doorState, logPrefix)
                return
            }
            "biophoto" -> {
                doHandlePostTableRequest_BioPhoto(ctx, session, door, doorState, logPrefix)
                return
            }
            "biodata" -> {
                doHandlePostTableRequest_BioData(ctx, session, door, doorState, logPrefix)
                return
            }
        }

        val body = ctx.body()
        val lines = body.split(Regex("\r?\n"))
        logger.info("${logPrefix}doHandlePostTableRequest_TableData: $body")
        lines.forEach {
            logger.info(" $it")
        }

        ctx.status(200).result("OK")
    }


    /**
     * Resolves a device pin to the Cred that bio data is attached to, or null when the record
     * should be skipped. When doorState.accountRef is set, the holder or Cred must belong to that
     * account. The reason is logged under handlerName.
     */
    private fun lookupCredForBioPin(session: Session, pin: Int, doorState: DoorState, logPrefix: String, handlerName: String, credlessHolderBioFormats: Pair<BioFormat, BioFormat>? = null): Cred?
    {
        if (MULTI_CARD_USER_MODE_ENABLED)
        {
            val credHolder = session.get(CredHolder::class.java, pin)
            if (credHolder == null)
            {
                logger.warn("${logPrefix}$handlerName: no CredHolder found for pin=$pin (multi-card mode), skipping")
                return null
            }

            // A holder with no account never matches a set accountRef.
            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef!!.unid)
            {
                logger.warn("${logPrefix}$handlerName: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }

            // Among the holder's Creds in the door's account, the lowest unid wins, so the same
            // Cred is chosen on every call.
            val cred = credHolder.creds
                .filter { doorState.accountRef == null || it.account?.unid == doorState.accountRef!!.unid }
                .minByOrNull { it.unid }
            if (cred != null)
            {
                return cred
            }

            // The holder has no Creds at all: when bio formats are given, find or create
            // a Cred for its bios.
            if (credHolder.creds.isEmpty() && credlessHolderBioFormats != null)
            {
                return findOrCreateBioCred(session, credHolder, null, credlessHolderBioFormats.first, credlessHolderBioFormats.second, logPrefix)
            }

            logger.warn("${logPrefix}$handlerName: CredHolder ${credHolder.unid} has no Creds to attach bio to, skipping")
            return null
        }
        else
        {
            val cred = session.get(Cred::class.java, pin)
            if (cred == null)
            {
                logger.warn("${logPrefix}$handlerName: no Cred found for pin=$pin, skipping")
                return null
            }

            if (doorState.accountRef != null && cred.account?.unid != doorState.accountRef!!.unid)
            {
                logger.warn("${logPrefix}$handlerName: Cred ${cred.unid} account mismatch, skipping")
                return null
            }

            return cred
        }
    }
}
