/*
 * Checks pure rules used by the driver with no server or database: building command replies,
 * parsing biometric remote tags and device command results, choosing which device users to remove,
 * assigning timezone slots and holder-type groups, and parking sync objects the device keeps
 * rejecting. `CommandBuilder` hands out consecutive command ids and joins the commands into one
 * reply, one per line. The slot and group maps assign numbers per unid, reuse freed ones and throw
 * a dedicated exception when full. `DoorState` counts rejections per object and version.
 */
package z9.drivers.zkteco.omni

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.om.dev.DoorConfig
import z9.om.dev.types.Door
import z9.om.sync.SyncObjType

class RulesTest {

    @Test
    fun commandBuilderAllocatesIdsInCallOrderAndBuildsJoinableReplies() {
        // Ids start at 41; a builder with no commands builds an empty reply.
        val cb = CommandBuilder(41, "")
        assertEquals("", cb.build())
        val query = cb.query("user")
        val holiday = cb.update(Holiday(20240101, 1))
        // Deleting a user with two biometric deletes adds three commands: the user delete and one
        // per biometric row.
        val user = PinRevocation.deleteUser(cb, 7, true, listOf(TemplateV10Delete(7, 6), BioPhotoDelete(7, 9)))
        assertEquals(listOf(41, 42, 43, 44, 45), listOf(query.commandId, holiday.commandId) + user.map { it.commandId })
        // `commandId` is the next id to give out, one past the last used.
        assertEquals(46, cb.commandId)
        assertEquals(cb.commands.map { it.commandId }, listOf(41, 42, 43, 44, 45))
        val lines = cb.build().lines().filter { it.isNotEmpty() }
        assertEquals(5, lines.size)
        assertTrue(lines[0].startsWith("C:41:DATA QUERY tablename=user"))
        assertTrue(lines[2].startsWith("C:43:DATA DELETE user") && lines[2].contains("Pin=7"))
        // Two builds joined stay one reply, one command per line.
        val more = CommandBuilder(cb.commandId, "").apply { update(Holiday(20240102, 2)) }.build()
        assertEquals(6, (cb.build() + more).lines().count { it.startsWith("C:") })
    }

    @Test
    fun bioRemoteTagsParseBackOrGiveNull() {
        assertEquals(TemplateV10Delete(5, 6), PinRevocation.bioDeleteForRemoteTag("FP:5:6"))
        assertEquals(BioPhotoDelete(5, 9), PinRevocation.bioDeleteForRemoteTag("BIO:5:9"))
        assertEquals(BioDataDelete(5, 10), PinRevocation.bioDeleteForRemoteTag("BIODATA:5:10"))
        assertEquals(5, PinRevocation.pinOfBioRemoteTag("BIODATA:5:10"))
        // A missing value, an unknown prefix, a missing, extra or non-numeric part, and a tag of
        // another kind all give null.
        for (bad in listOf(null, "", "FP:5", "XX:5:6", "FP:x:6", "FP:5:6:7", "REVOKED")) {
            assertNull(PinRevocation.bioDeleteForRemoteTag(bad), "$bad")
            assertNull(PinRevocation.pinOfBioRemoteTag(bad), "$bad")
        }
    }

    @Test
    fun queriedUserRowsGivePinsPushedHereAndNoLongerAuthorized() {
        // Keys are matched without regard to case, and the blank line is skipped, so four rows;
        // the last has no pin.
        val rows = PinRevocation.parseDeviceUserRows("user uid=1\tpin=5\tname=Ann\nuser uid=2\tPin=6\nuser uid=3\tpin=7\n\nuser uid=4\tname=x")
        assertEquals(4, rows.size)
        // Of the pins 5, 6 and 7, only 6 passes the first predicate and fails the second.
        assertEquals(listOf(6), PinRevocation.pinsToRemove(rows, { it != 5 }, { it == 7 }))
    }

    @Test
    fun deviceCmdParsesResultLinesAndRejectsOthers() {
        // The reply is read as URL-style key=value pairs; a negative return value is kept as is.
        val cmd = DeviceCmd.parse("ID=2342&Return=-1004&CMD=DATA")
        assertEquals(Triple(2342, -1004, "DATA"), Triple(cmd.commandId, cmd.returnValue, cmd.commandType))
        assertEquals("CONTROL DEVICE", DeviceCmd.parse("ID=1&Return=0&CMD=CONTROL DEVICE").commandType)
        // A non-numeric id, a missing return value or no pairs at all makes `parse` throw.
        for (bad in listOf("ID=x&Return=0&CMD=DATA", "ID=1&CMD=DATA", "garbage")) {
            assertFailsWith<Exception>(bad) { DeviceCmd.parse(bad) }
        }
    }

    @Test
    fun slotMapsKeepSlotOneFreeReuseSlotsAndThrowWhenFull() {
        val zones = TimezoneSlotMap("")
        // Slot 1 is never assigned, so the first slot is 2, and the same unid gets the same slot
        // again.
        val first = zones.assignNextSlot(100)
        assertEquals(2, first)
        assertEquals(first, zones.assignNextSlot(100))
        assertEquals(first, zones.parseRemoteTag(zones.createRemoteTag(first)))
        // Slot 1, slots above 50, non-numeric slots, other prefixes and zero-padded numbers are
        // not parsed back.
        for (tag in listOf(null, "", "TZ:1", "TZ:51", "TZ:x", "HT:2", "TZ:02")) assertNull(zones.parseRemoteTag(tag), "$tag")
        (101..148).forEach { zones.assignNextSlot(it) }
        assertIs<MaxTimezoneSlotException>(assertFailsWith<Exception> { zones.assignNextSlot(149) })
        // Removing a schedule frees its slot for the next one.
        zones.removeSchedule(100)
        assertEquals(first, zones.assignNextSlot(149))
        // A slot read back from a tag moves to its unid.
        zones.assignSlot(first, 200)
        assertEquals(first, zones.getSlot(200))
        assertNull(zones.getSlot(149))

        val groups = CredHolderTypeGroupMap("")
        assertEquals(groups.assignNextGroup(7), groups.assignNextGroup(7))
        (8..105).forEach { groups.assignNextGroup(it) }
        assertFailsWith<MaxCredHolderTypeGroupException> { groups.assignNextGroup(106) }
        groups.clear()
        assertEquals(1, groups.assignNextGroup(106))
    }

    @Test
    fun doorStateParksAnObjectAfterThreeRejectionsOfOneVersion() {
        val state = DoorState(Door().apply { externalId = "SN"; doorConfig = DoorConfig() })
        // The last argument is the limit: the third rejection of one version returns true, and
        // later ones return false while it stays parked.
        assertFalse(state.noteRejection(SyncObjType.CRED, 9, 1, -1004, 3))
        assertFalse(state.noteRejection(SyncObjType.CRED, 9, 1, -1004, 3))
        assertTrue(state.noteRejection(SyncObjType.CRED, 9, 1, -1004, 3))
        assertFalse(state.noteRejection(SyncObjType.CRED, 9, 1, -1004, 3))
        assertTrue(state.isParkedForRejection(SyncObjType.CRED, 9, 1))
        // A new version unparks and counts afresh.
        assertFalse(state.isParkedForRejection(SyncObjType.CRED, 9, 2))
        // A rejection of version 2 replaces the count for version 1, so version 1 is no longer
        // parked either.
        assertFalse(state.noteRejection(SyncObjType.CRED, 9, 2, -1004, 3))
        assertFalse(state.isParkedForRejection(SyncObjType.CRED, 9, 1))
        state.clearRejection(SyncObjType.CRED, 9)
        assertFalse(state.isParkedForRejection(SyncObjType.CRED, 9, 2))
    }
}
