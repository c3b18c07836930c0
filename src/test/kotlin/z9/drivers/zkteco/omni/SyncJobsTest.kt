/*
 * Drives the ZK Omni driver's sync by playing the device over the HTTP endpoints it uses. Each
 * test saves host records in a transaction, starts the driver, then polls /iclock/getrequest for
 * commands and posts results to /iclock/devicecmd or table rows to /iclock/querydata. The helpers
 * split a poll reply's "C:<id>:<command>" lines, acknowledge them all with one Return code, and
 * read the remote tags of top-level sync elements. With these, each test checks both what is sent
 * and what state a result records. Order matters: the tests expect GET OPTIONS on the first poll
 * after start, and a reply of "OK" once nothing is left queued.
 */
package z9.drivers.zkteco.omni

import java.math.BigInteger
import java.util.GregorianCalendar
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.CredHolderPrivBinding
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtCode
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType

class SyncJobsTest : DriverHarness() {

    /**
     * Asks for the queued commands of the device with serial SN1 and returns the raw body; the
     * tests treat "OK" as an empty queue.
     */
    private fun poll() = get("/iclock/getrequest?SN=SN1").body()

    /**
     * Takes the field between the first two colons of each command line, so "C:17:DATA UPDATE user
     * ..." gives 17; a non-numeric id makes toInt throw.
     */
    private fun ids(reply: String) = reply.lines().filter { it.startsWith("C:") }.map { it.split(':')[1].toInt() }

    /** The commands of a reply without their "C:<id>:" prefix. */
    private fun commands(reply: String) = reply.lines().filter { it.startsWith("C:") }.map { it.substringAfter(':').substringAfter(':') }

    /** The device's result line for every command of [reply]. */
    private fun ack(reply: String, ret: Int = 0) =
        post("/iclock/devicecmd?SN=SN1", ids(reply).joinToString("\n") { "ID=$it&Return=$ret&CMD=DATA" })

    /**
     * Keys each remote tag by the host object's unid, only for elements of the type with no
     * parent; if two elements share a unid, associate keeps the last.
     */
    private fun remoteTags(type: SyncObjType) =
        syncElements().filter { it.objType == type && it.parentUnid == null }.associate { it.objUnid to it.remoteTag }

    /** Weekdays 08:00-18:00, and on holidays of [holTypes]. */
    private fun sched(name: String, vararg holTypes: HolType): Sched = tx { s ->
        Sched().apply {
            this.name = name
            elements.add(SchedElement().also { e ->
                e.sched = this; e.mon = true; e.tue = true; e.wed = true; e.thu = true; e.fri = true
                // Times are minutes since midnight, 480 and 1080 here; the batch test expects them
                // on the device as MonTime1=8001800, that is 800 and 1800 as hhmm run together.
                e.start = 8 * 60; e.stop = 18 * 60; e.holTypes.addAll(holTypes)
            })
            s.save(this)
        }
    }

    /** A holder granted [door] on [sched], with one enabled credential per card number (their unids beside it). */
    private fun holder(door: Door, sched: Sched?, vararg cards: Long): Pair<CredHolder, List<Int>> = tx { s ->
        val priv = Priv().apply { name = "P"; devs.add(door); this.sched = sched; s.save(this) }
        val ch = CredHolder().apply { firstName = "Ann"; lastName = "Lee"; s.save(this) }
        // The holder reaches the door only through this binding; the user-query test deletes these
        // bindings so that the door stops authorizing the holder.
        s.save(CredHolderPrivBinding().apply { credHolder = ch; this.priv = priv })
        // Card unids come back in the order of the card numbers, so creds[0] is the credential of
        // the first card; the revocation test relies on that.
        ch to cards.map { card ->
            Cred().apply { enabled = true; cardPin = CardPin().apply { credNum = BigInteger.valueOf(card) }; credHolder = ch; s.save(this) }.unid
        }
    }

    private fun wiegand26(name: String): BinaryFormat = tx { s ->
        BinaryFormat().apply {
            // Bits are 0-based: 0 is a parity bit, 1 to 8 the facility code, 9 to 24 the card
            // number, and 25 the other parity bit. That gives 26 bits, matching the expected
            // Format "e" + 8 "f" + 16 "c" + "o".
            this.name = name; numBits = 26; facilityCodeStart = 1; facilityCodeLen = 8; credNumStart = 9; credNumLen = 16
            evenParityLen = 12; oddParityLen = 12
            s.save(this)
            s.save(DataLayout().also { it.name = name; it.enabled = true; it.dataFormat = this })
        }
    }

    /**
     * The change is made in its own transaction, and the next poll must already show its effect,
     * as the revocation steps expect.
     */
    private fun disable(credUnid: Int) = tx { s -> s.get(Cred::class.java, credUnid).enabled = false }

    /**
     * Commands queued while GET OPTIONS is unanswered go out one per poll and ahead of the sync
     * batch. The batch ids carry on from the highest id already used.
     */
    @Test
    fun pollAnswersOneCommandAtATimeInPriorityOrder() {
        // The door hangs under this ZK Omni controller, so the door action below goes through a
        // controller that has a physical child.
        val controller = tx { s ->
            Controller().apply { devPlatform = DevPlatform.ZK_OMNI; devType = DevType.DOOR; devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER; enabled = true; s.save(this) }
        }
        // A UTC door zone is what makes the reported +0100 below wrong, so a SET OPTIONS with
        // +0000 must follow.
        val door = door("SN1") { physicalParent = controller; timeZone = "UTC" }
        sched("Weekdays")
        start()
        post("/iclock/registry?SN=SN1", "~DeviceName=AC20,FirmVer=2.3.1")
        val replies = mutableListOf(poll())
        // The regex allows exactly one command line with its trailing newline, so this first reply
        // holds nothing besides GET OPTIONS.
        assertTrue(replies[0].matches(Regex("C:\\d+:GET OPTIONS .*\n")), replies[0])
        // The unlock is queued before the options are answered, so it has to wait behind the SET
        // OPTIONS that the answer causes.
        devAction("doorMomentaryUnlock_singleDev", door, null)
        // Answers GET OPTIONS with its id, a result line, then the option values on the next line.
        post("/iclock/devicecmd?SN=SN1", "ID=${ids(replies[0])[0]}&Return=0&CMD=GET OPTIONS\nMachineTZ=+0100,DaylightSavingTimeOn=1")
        // Six more polls fill replies[1] to replies[6], giving seven replies in all.
        repeat(6) { replies += poll() }
        assertTrue(replies[1].matches(Regex("C:\\d+:SET OPTIONS MachineTZ=\\+0000,.*\n")), replies[1])
        // The door mode's static state, then the unlock, then the first-card records, one a poll.
        assertEquals(
            listOf("CONTROL DEVICE 06010000", "CONTROL DEVICE 01010100", "CONTROL DEVICE 01010105", "DATA DELETE firstcard *"),
            replies.subList(2, 6).map { commands(it).single() }
        )
        // The sync batch: the user query of the first registration, then the time zone.
        val batch = commands(replies[6])
        // Unlike the earlier replies, the batch carries two commands in one reply.
        assertEquals(2, batch.size, replies[6])
        assertTrue(batch[0].startsWith("DATA QUERY tablename=user") && batch[1].startsWith("DATA UPDATE timezone TimezoneId=2\t"), "$batch")
        // Ids come from the door's counter: none is used twice, and the batch goes on from the highest.
        val earlier = replies.take(6).flatMap { ids(it) }
        assertEquals(earlier.size, earlier.toSet().size, "$earlier")
        // For example, if the highest earlier id is 6, the batch must use 7 and 8 in that order.
        assertEquals(listOf(earlier.max() + 1, earlier.max() + 2), ids(replies[6]))
        ack(replies[6])
        // Every queued command is now answered, so the device gets "OK".
        assertEquals("OK", poll())
    }

    /**
     * A record the device refuses with Return=-1004 is resent until the third refusal, then parked
     * with a single event. It is tried again only after the host object changes.
     */
    @Test
    fun resultsAdvanceTheSyncStateAndRejectedRecordsAreParked() {
        door("SN1")
        val sched = sched("Weekdays")
        start()
        // GET OPTIONS is left unanswered here; the sync batch still comes on the next poll.
        assertTrue(poll().contains("GET OPTIONS"))
        // Rejected three times: resent after each rejection, then parked with one event.
        repeat(3) {
            val reply = poll()
            assertTrue(commands(reply).single().startsWith("DATA UPDATE timezone TimezoneId=2\t"), reply)
            // The endpoint answers 200 even for a refused command; the refusal shows only in what
            // is queued next.
            assertEquals(200, ack(reply, -1004).statusCode())
        }
        // After the third refusal the schedule is not queued again.
        assertEquals("OK", poll())
        assertEquals(1, evts(EvtCode.EXTERNAL).count { it.data!!.contains("rejected SCHED ${sched.unid}") })
        // No element is stored for the parked schedule, so it has no remote tag.
        assertEquals(emptyMap(), remoteTags(SyncObjType.SCHED))
        // A change is tried again; the device accepts it and the element is written.
        tx { s -> s.get(Sched::class.java, sched.unid).name = "Office hours" }
        val reply = poll()
        assertTrue(commands(reply).single().startsWith("DATA UPDATE timezone TimezoneId=2\t"), reply)
        // The reply to a result post echoes the result line.
        assertEquals("ID=${ids(reply)[0]}&Return=0&CMD=DATA", ack(reply).body())
        val element = syncElements().single { it.objType == SyncObjType.SCHED }
        // The tag names the device slot from TimezoneId=2 in the sent command.
        assertEquals("TZ:2", element.remoteTag)
        // The element records the schedule's version it sent, so an unchanged schedule is not sent
        // again.
        assertEquals(tx { s -> s.get(Sched::class.java, sched.unid).version }, element.objVersion)
        assertEquals("OK", poll())
    }

    @Test
    fun optionsResultQueuesTheSetOptionsNeededAndABadLineIsRefused() {
        // Asia/Kolkata is UTC+05:30, hence MachineTZ=+0530 below; the default door mode turns on
        // first-card unlock.
        val door = door("SN1") { timeZone = "Asia/Kolkata"; doorConfig!!.defaultDoorMode = DoorMode().apply { firstCredUnlock = true } }
        val (ch, _) = holder(door, null, 0xabc, 0xdef)
        tx { s -> s.get(CredHolder::class.java, ch.unid).privBindings.forEach { it.priv!!.firstCredUnlock = true } }
        start()
        val getOptions = poll()
        val id = ids(getOptions).single()
        // Acknowledges whatever the second poll holds, so only the options answer is left to drive
        // what comes next.
        ack(poll())
        // These values are reported back unchanged in both option answers below.
        val reported = "DaylightSavingTimeOn=1,Door1InTimeAPB=0,MulCardUserFunOn=1,Door1MultiCardOpenDoor=0,Door1FirstCardOpenDoor=1"
        val reply = post("/iclock/devicecmd?SN=SN1", "ID=$id&Return=0&CMD=GET OPTIONS\nMachineTZ=+0000,$reported")
        // Only the result line is echoed, not the option values posted after it.
        assertEquals("ID=$id&Return=0&CMD=GET OPTIONS", reply.body())
        val setOptions = poll()
        val setId = ids(setOptions).single()
        // Door1VerifyType may or may not be present, so the regex accepts the SET OPTIONS either
        // way.
        assertTrue(setOptions.matches(Regex("C:$setId:SET OPTIONS MachineTZ=\\+0530(,Door1VerifyType=\\d+)?\n")), setOptions)
        // The door mode's commands, then the first-card records, naming the device user (the holder) once per card.
        repeat(2) { assertTrue(poll().contains("CONTROL DEVICE")) }
        // Pin is the holder's unid, the device user, not a card number.
        val firstCard = "DATA UPDATE firstcard DoorId=1\tTimezoneId=1\tPin=${ch.unid}"
        // All first-card rows are cleared first, then one row is written per card: two cards give
        // two identical lines.
        assertEquals(listOf("DATA DELETE firstcard *", firstCard, firstCard), commands(poll()))
        // With the zone already right, no MachineTZ is set.
        post("/iclock/devicecmd?SN=SN1", "ID=$setId&Return=0&CMD=GET OPTIONS\nMachineTZ=+0530,$reported")
        assertTrue(!poll().contains("MachineTZ"))

        // A non-numeric ID is refused as a whole body with 400.
        val bad = post("/iclock/devicecmd?SN=SN1", "ID=x&Return=0&CMD=DATA")
        assertEquals(400, bad.statusCode())
        assertEquals("Invalid body", bad.body())
    }

    @Test
    fun userQueryQueuesDeletesOfPushedUsersTheDoorNoLongerAuthorizes() {
        val door = door("SN1") { timeZone = "UTC" }
        // Two holders on the same door: only one of them loses its authorization below.
        val (gone, _) = holder(door, null, 0xa1)
        val (kept, _) = holder(door, null, 0xa2)
        start()
        assertTrue(poll().contains("GET OPTIONS"))
        ack(poll())
        // Deleting the bindings takes the door away from this holder, though it was pushed before.
        tx { s -> s.get(CredHolder::class.java, gone.unid).privBindings.forEach { s.delete(it) } }

        // Pin 999 matches no host holder, so the driver queues no delete for it; only the first
        // row's pin is deleted.
        val rows = "user uid=1\tpin=${gone.unid}\tname=Ann\nuser uid=2\tpin=999\tname=Other\nuser uid=3\tpin=${kept.unid}\tname=Ann"
        val reply = post("/iclock/querydata?SN=SN1&type=tabledata&tablename=user", rows)
        // The reply counts the rows received: three user rows give "user=3".
        assertEquals("user=3", reply.body())
        val pin = gone.unid
        // A user who is no longer authorized is removed along with its fingerprint templates, face
        // photos and biometric data, all in one reply.
        assertEquals(
            listOf("DATA DELETE user Pin=$pin", "DATA DELETE templatev10 Pin=$pin", "DATA DELETE biophoto Pin=$pin", "DATA DELETE biodata Pin=$pin"),
            commands(poll())
        )
        // Another table is acknowledged; a query without a table carries option values.
        assertEquals("OK", post("/iclock/querydata?SN=SN1&type=tabledata&tablename=transaction", "x=1").body())
        // Option values arrive with no tablename; +0100 against the door's UTC zone queues a SET
        // OPTIONS.
        assertEquals("OK", post("/iclock/querydata?SN=SN1", "MachineTZ=+0100").body())
        assertTrue(poll().contains("SET OPTIONS MachineTZ=+0000"))
    }

    /**
     * Host data goes out in dependency order in one batch, and state is recorded only when the
     * batch is acknowledged. Disabling a credential revokes its card, and the user is deleted only
     * when its last card goes.
     */
    @Test
    fun hostDataIsSentInTypeOrderAndRevokedCardByCard() {
        val door = door("SN1") { timeZone = "UTC" }
        val holType = tx { s -> HolType().apply { name = "Public"; s.save(this) } }
        // The schedule element also applies on holidays of this type, which gives the Hol1Time1
        // field.
        val sched = sched("Weekdays", holType)
        val (ch, creds) = holder(door, sched, 0xabc, 0xdef)
        val pin = ch.unid
        tx { s ->
            s.save(Hol().apply { name = "Xmas"; date = GregorianCalendar(2030, 11, 25).time; this.holType = holType })
            val data = BioSampleData().apply { bytes = byteArrayOf(1, 2, 3) }
            s.save(BioSample().apply {
                cred = s.get(Cred::class.java, creds[1]); enabled = true; technology = BioTechnology.FP
                // The right index finger is sent as FingerID=6 and tagged FP:<pin>:6.
                aspect = BioAspect.FINGER_INDEX_RIGHT; format = BioFormat.ZK_TEMPLATE_V10; this.data = data
            }.also { data.sample = it })
        }
        wiegand26("H10301")
        start()
        assertTrue(poll().contains("GET OPTIONS"))

        val batch = poll()
        val lines = commands(batch)
        // The types must come in this order: formats, holidays and time zones before the users and
        // authorizations that refer to them.
        assertEquals(
            listOf("wgformat", "holiday", "timezone", "user", "userauthorize", "mulcarduser", "mulcarduser", "templatev10"),
            lines.map { it.removePrefix("DATA UPDATE ").substringBefore(' ') }, batch
        )
        assertEquals("DATA UPDATE wgformat Id=1\tName=H10301\tFormat=effffffffcccccccccccccccco", lines[0])
        assertEquals("DATA UPDATE holiday Date=20301225\tType=1", lines[1])
        // Sunday is not in the element, so SunTime1=0. Mondays and holidays both carry 0800 to
        // 1800.
        assertTrue(lines[2].startsWith("DATA UPDATE timezone TimezoneId=2\tSunTime1=0\t") && "\tMonTime1=8001800\t" in lines[2] && "\tHol1Time1=8001800\t" in lines[2], lines[2])
        assertTrue(lines[3].startsWith("DATA UPDATE user Pin=$pin\tName=Ann Lee\t"), lines[3])
        assertEquals("DATA UPDATE userauthorize Pin=$pin\tAuthorizeTimezoneId=2\tAuthorizeDoorId=1", lines[4])
        // CardNo is the card number in lowercase hex: 0xabc gives abc. The first card has
        // CardType=0 and the second CardType=1.
        assertTrue(lines[5].startsWith("DATA UPDATE mulcarduser Pin=$pin\tCardNo=abc\tLossCardFlag=0\tCardType=0\t"), lines[5])
        assertTrue(lines[6].startsWith("DATA UPDATE mulcarduser Pin=$pin\tCardNo=def\tLossCardFlag=0\tCardType=1\t"), lines[6])
        assertTrue(lines[7].startsWith("DATA UPDATE templatev10 Pin=$pin\tFingerID=6\tValid=1\t"), lines[7])
        // Nothing is recorded for credentials until the batch is acknowledged.
        assertTrue(syncElements().none { it.objType == SyncObjType.CRED })

        ack(batch)
        assertEquals(listOf("WG:1"), remoteTags(SyncObjType.DATA_FORMAT).values.toList())
        assertEquals(listOf("20301225:1"), remoteTags(SyncObjType.HOL).values.toList())
        assertEquals(mapOf(sched.unid to "TZ:2"), remoteTags(SyncObjType.SCHED))
        // A card tag is "MCU:<pin>:<hex card>", one tag per credential.
        assertEquals(mapOf(creds[0] to "MCU:$pin:abc", creds[1] to "MCU:$pin:def"), remoteTags(SyncObjType.CRED))
        assertEquals(listOf("FP:$pin:6"), remoteTags(SyncObjType.BIO_SAMPLE_DATA).values.toList())
        assertEquals("OK", poll())

        // One card's credential disabled: that card is revoked, the user stays.
        disable(creds[0])
        val first = poll()
        // The disabled card is sent again flagged as lost (LossCardFlag=1) rather than deleted,
        // because the holder still has a card.
        assertTrue(commands(first).any { it.startsWith("DATA UPDATE mulcarduser Pin=$pin\tCardNo=abc\tLossCardFlag=1\t") }, first)
        assertTrue(commands(first).none { it.startsWith("DATA DELETE") }, first)
        ack(first)
        assertEquals("OK", poll())
        // The last one disabled too: the user and its fingerprint are deleted.
        disable(creds[1])
        val last = poll()
        // With no enabled card left, the user and its template for finger 6 are deleted.
        assertTrue(commands(last).containsAll(listOf("DATA DELETE user Pin=$pin", "DATA DELETE templatev10 Pin=$pin\tFingerID=6")), last)
        ack(last)
        // The fingerprint's tag goes once the delete is acknowledged.
        assertEquals(emptyMap(), remoteTags(SyncObjType.BIO_SAMPLE_DATA))
        assertEquals("OK", poll())
    }

    /**
     * Tags recorded before a restart pin objects to the same device slots afterwards, and new
     * objects take free slots.
     */
    @Test
    fun restartKeepsTheSlotsTheRemoteTagsRecord() {
        val door = door("SN1")
        val weekdays = sched("Weekdays")
        holder(door, weekdays, 0xabc)
        val h10301 = wiegand26("H10301")
        start()
        assertTrue(poll().contains("GET OPTIONS"))
        ack(poll())
        assertEquals(mapOf(weekdays.unid to "TZ:2"), remoteTags(SyncObjType.SCHED))

        // Stops the first driver and waits up to five seconds for it to end before a second one
        // runs.
        driver.stop()
        driver.join(5000)
        // The new driver gets the same globals, hence the same DB URL. DbFacade keeps one
        // SessionFactory per URL in a static map, and DB_CLOSE_DELAY=-1 keeps the in-memory
        // database alive, so the sync state survives.
        val restarted = ZkOmniDriver()
        restarted.runLicensed(globals, ThreadGroup("restarted"))
        try {
            val nights = sched("Nights")
            val other = wiegand26("Other")
            // The rename sends the weekday schedule again after the restart, which tests that it
            // keeps its slot.
            tx { s -> s.get(Sched::class.java, weekdays.unid).name = "Office hours" }
            // The restarted driver opens with GET OPTIONS again.
            assertTrue(poll().contains("GET OPTIONS"))
            val batch = poll()
            val lines = commands(batch)
            // The new format and sched take free slots; the old ones keep theirs.
            assertEquals(
                setOf("Id=1\tName=H10301", "Id=2\tName=Other"),
                lines.filter { it.startsWith("DATA UPDATE wgformat") }.map { it.removePrefix("DATA UPDATE wgformat ").substringBeforeLast('\t') }.toSet(),
                batch
            )
            // Weekdays keeps slot 2 from its TZ:2 tag, and Nights takes 3.
            assertEquals(setOf(2, 3), lines.filter { it.startsWith("DATA UPDATE timezone") }.map { it.substringAfter("TimezoneId=").substringBefore('\t').toInt() }.toSet(), batch)
            ack(batch)
            assertEquals(mapOf(weekdays.unid to "TZ:2", nights.unid to "TZ:3"), remoteTags(SyncObjType.SCHED))
            assertEquals(mapOf(h10301.unid to "WG:1", other.unid to "WG:2"), remoteTags(SyncObjType.DATA_FORMAT))
        } finally {
            // The second driver runs in its own thread group, so it is stopped even when an
            // assertion fails.
            restarted.stop()
            restarted.join(5000)
        }
    }
}
