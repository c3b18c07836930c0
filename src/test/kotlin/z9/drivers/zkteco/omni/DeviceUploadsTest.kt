/*
 * Feeds real-time logs, real-time state and biometric table uploads to a running driver and checks
 * what lands in the database. Doors and card holders are stored first, the driver is started, and
 * then posts to `cdata` stand in for the device. Event records are matched to credentials by card
 * number, state records set and clear door aspects, and biometric rows become samples whose sync
 * elements let a holder's other doors receive them. One test also acknowledges the options query
 * so the driver releases the door's static state, and checks that the device's echo of that
 * command is not stored as an event.
 */
package z9.drivers.zkteco.omni

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.priv.CredHolderPrivBinding
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjType

class DeviceUploadsTest : DriverHarness() {

    /** A card holder; in multi-card mode the device names them by the holder's unid. */
    private fun holderWithCard(cardNo: Long): Pair<CredHolder, Cred> = tx { s ->
        val holder = CredHolder().apply { firstName = "Ada"; s.save(this) }
        // The card number is stored in decimal; the device reports it in hex, so `cardno=1a2b`
        // below must match 0x1a2b, which is 6699.
        val cred = Cred().apply {
            credHolder = holder; enabled = true
            cardPin = CardPin().apply { credNum = cardNo.toBigInteger() }
            s.save(this)
        }
        holder to cred
    }

    /**
     * Every real-time log post comes from SN1.
     */
    private fun rtlog(body: String) = post("/iclock/cdata?SN=SN1&table=rtlog", body)

    @Test
    fun realTimeEventsAreSavedWithTheirCredentialButNotTheDriversOwnEchoes() {
        val door = door("SN1")
        val (holder, cred) = holderWithCard(0x1a2b)
        start()
        // Event 0 with a known card is stored as ACCESS_GRANTED carrying the door, the credential
        // and its holder.
        assertEquals("OK", rtlog("time=2024-01-02 03:04:05\tpin=0\tcardno=1a2b\teventaddr=1\tevent=0\tverifytype=4").body())
        val granted = evts(EvtCode.ACCESS_GRANTED).single()
        assertEquals(listOf(door.unid, cred.unid, holder.unid), listOf(granted.devUnid, granted.credUnid, granted.credHolderUnid))
        // The same record from an unknown card is saved without a credential.
        rtlog("time=2024-01-02 03:04:06\tpin=0\tcardno=ffff\teventaddr=1\tevent=0\tverifytype=4")
        assertEquals(listOf(door.unid, null, null), evts(EvtCode.ACCESS_GRANTED).last().let { listOf(it.devUnid, it.credUnid, it.credHolderUnid) })
        // A body with no key=value fields is a bad request.
        assertEquals(400, rtlog("garbage").statusCode())

        // After the options reply the door's static state is released: CANCEL_LOCKDOWN, whose
        // device record (REMOTE_UNLOCK) is the driver's own and is not saved, once.
        val id = Regex("C:(\\d+):GET OPTIONS").find(get("/iclock/getrequest?SN=SN1").body())!!.groupValues[1]
        // A return of 0 acknowledges the query, and the lines after the first are the options the
        // device reports.
        post("/iclock/devicecmd?SN=SN1", "ID=$id&Return=0&CMD=GET OPTIONS\nFirmVer=2.3.1,Door1VerifyType=0")
        // Three polls are made because the static-state command may come in any of them.
        val polls = List(3) { get("/iclock/getrequest?SN=SN1").body() }
        assertTrue(polls.any { it.contains("CONTROL DEVICE ${DoorStaticState.CANCEL_LOCKDOWN}") }, "$polls")
        // This first event 31 is taken as the device's echo of the driver's own command, so no
        // DOOR_UNLOCKED event is saved.
        rtlog("time=2024-01-02 03:05:00\tpin=0\tevent=31")
        assertEquals(emptyList(), evts(EvtCode.DOOR_UNLOCKED))
        // The expectation is used up by the first record, so an identical event with a new time is
        // saved.
        rtlog("time=2024-01-02 03:06:00\tpin=0\tevent=31")
        assertEquals(1, evts(EvtCode.DOOR_UNLOCKED).size)
    }

    @Test
    fun realTimeStateSetsAndClearsTheDoorAspects() {
        val door = door("SN1")
        start()
        // State posts for SN1; each field is tab separated.
        val rtstate = { body: String -> post("/iclock/cdata?SN=SN1&table=rtstate", body) }
        // Alarm byte 0x57: forced, tamper, duress PIN, held, battery fail.
        assertEquals("OK", rtstate("time=2024-01-02 03:04:05\tsensor=01\trelay=01\talarm=5700000000000000").body())
        assertEquals(
            mapOf("DOOR_FORCED" to "ACTIVE", "DOOR_HELD" to "ACTIVE", "TAMPER" to "TAMPER", "POWER" to "PRIMARY_POWER",
                "BATTERY" to "BATTERY_FAIL", "SECONDARY_TAMPER" to "NORMAL", "EXTERNAL_0" to "Duress PIN",
                "DOOR_OPEN" to "ACTIVE", "DOOR_UNLOCKED" to "ACTIVE"),
            aspects(door.unid).filterKeys { it != "COMM" && it != "SERIAL_NUMBER" && it != "LAST_COMM" })
        // With both sensor and relay at 00 and another alarm byte, the forced, held and open
        // aspects go back to INACTIVE, power reads off primary, and the duress entry is removed
        // rather than set to a value.
        rtstate("sensor=00\trelay=00\talarm=2000000000000000")
        val cleared = aspects(door.unid)
        assertEquals(listOf("INACTIVE", "INACTIVE", "OFF_PRIMARY_POWER", null, "INACTIVE"),
            listOf("DOOR_FORCED", "DOOR_HELD", "POWER", "EXTERNAL_0", "DOOR_OPEN").map { cleared[it] })
        // A field without `=` is a bad request.
        assertEquals(400, rtstate("sensor").statusCode())
    }

    @Test
    fun biometricUploadsLandOnTheHoldersCredentialAsSynced() {
        door("SN1")
        val other = door("SN2")
        // Privileges bind the holder to SN2 only, so SN2 is the door that should receive the
        // uploaded samples.
        val (holder, cred) = holderWithCard(7)
        tx { s ->
            val priv = Priv().apply { name = "P"; devs.add(other); s.save(this) }
            s.save(CredHolderPrivBinding().apply { credHolder = s.get(CredHolder::class.java, holder.unid); this.priv = priv })
        }
        start()
        // Posts a tabledata upload for SN1 and returns the reply, which reports how many rows were
        // taken, as `<table>=<count>`.
        val upload = { table: String, body: String -> post("/iclock/cdata?SN=SN1&table=tabledata&tablename=$table", body).body() }
        // "QUJD" is "ABC"; an unknown pin is skipped.
        assertEquals("templatev10=1", upload("templatev10",
            "templatev10 pin=${holder.unid}\tfingerid=6\tvalid=1\tsize=4\ttemplate=QUJD\ntemplatev10 pin=99999\tfingerid=1\tvalid=1\ttemplate=QUJD"))
        // A second template for the same pin and finger id does not add a sample; the assertion
        // below expects one fingerprint sample, with the later data.
        assertEquals("templatev10=1", upload("templatev10", "pin=${holder.unid}\tfingerid=6\tvalid=1\ttemplate=REVG"))
        assertEquals("biophoto=1", upload("biophoto", "biophoto pin=${holder.unid}\ttype=9\tindex=0\tcontent=R0hJ"))
        assertEquals("biodata=1", upload("biodata", "biodata pin=${holder.unid}\tno=0\tindex=0\tvalid=1\ttype=9\ttmp=SktM"))

        // Each sample becomes a pair: its checked fields, and the unid of its stored data, which
        // the sync elements must point to.
        val samples = tx { s ->
            @Suppress("UNCHECKED_CAST")
            (s.createQuery("from BioSample order by unid").list() as List<BioSample>)
                .map { listOf(it.cred!!.unid == cred.unid, it.cred!!.credHolder!!.unid, it.aspect, it.format, String(it.data!!.bytes)) to it.data!!.unid }
        }
        // Only two samples remain from the four uploads; the face sample is not on the credential
        // created for the card.
        assertEquals(listOf(
            listOf(true, holder.unid, BioAspect.FINGER_INDEX_RIGHT, BioFormat.FINGERPRINT_ZK_ACCESS, "DEF"),
            listOf(false, holder.unid, BioAspect.FACE_PRIMARY, BioFormat.FACE_JPEG, "GHI")), samples.map { it.first })
        val synced = syncElements().filter { it.objType == SyncObjType.BIO_SAMPLE_DATA }
        assertEquals(samples.map { it.second }, synced.map { it.objUnid })
        // Remote tags encode pin and finger id for templates, and pin and biometric type for
        // photos.
        assertEquals(listOf("FP:${holder.unid}:6", "BIO:${holder.unid}:9"), synced.map { it.remoteTag })

        // The holder's other door gets both samples in its sync batch.
        assertTrue(get("/iclock/getrequest?SN=SN2").body().contains("GET OPTIONS"))
        // The second poll of SN2 carries the data updates, after the options query that came in
        // the first.
        val batch = get("/iclock/getrequest?SN=SN2").body()
        assertTrue("DATA UPDATE templatev10 Pin=${holder.unid}\tFingerID=6\tValid=1\tSize=4\tTemplate=REVG" in batch, batch)
        assertTrue("DATA UPDATE biophoto Pin=${holder.unid}\tType=9\t" in batch, batch)
    }
}
