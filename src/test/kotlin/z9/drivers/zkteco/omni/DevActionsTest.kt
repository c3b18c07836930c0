/*
 * Exercises the driver's device actions end to end through the harness's HTTP endpoints. Devices
 * poll /iclock/getrequest for queued commands, post results to /iclock/devicecmd and fetch
 * firmware from /iclock/file. Each test saves its doors, and a parent controller where needed,
 * before start, and takes the first GET OPTIONS from a poll before acting. Action effects appear
 * asynchronously, so checks sit inside eventually or follow awaitTasks. A refused action surfaces
 * as InvocationTargetException, the reflective call wrapper.
 */
package z9.drivers.zkteco.omni

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.apache.commons.codec.digest.DigestUtils
import z9.daemon.SoftwareUpdateConfig
import z9.db.SessionHolder
import z9.drivers.policy.PolicyActionContext
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.expression.DevExpression
import z9.om.policy.expression.DevExpressionType
import z9.om.policy.expression.GeneralDevRestriction
import z9.om.softwareupdate.SoftwareUpdate

class DevActionsTest : DriverHarness() {

    /**
     * A controller with the placeholder API DevMod, used as physicalParent for the doors below.
     */
    private fun controller() = tx { s ->
        Controller().apply {
            devPlatform = DevPlatform.ZK_OMNI; devType = DevType.DOOR
            devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER; enabled = true
            s.save(this)
        }
    }

    /**
     * build runs after physicalParent is set, so a test's own settings, such as devMod, are
     * applied on top.
     */
    private fun childDoor(sn: String, parent: Controller, build: Door.() -> Unit = {}) = door(sn) { physicalParent = parent; build() }

    /**
     * One device poll for sn; its body holds the commands queued for that device.
     */
    private fun poll(sn: String) = get("/iclock/getrequest?SN=$sn").body()

    @Test
    fun momentaryUnlockAndRebootAreSentOnTheNextPoll() {
        val door = childDoor("SN1", controller())
        val orphan = door("SN2")
        start()
        // The first poll carries GET OPTIONS, and taking it here leaves the later polls holding
        // only the action commands.
        assertTrue(poll("SN1").contains("GET OPTIONS"))
        devAction("doorMomentaryUnlock_singleDev", door, null)
        // matches requires the whole body to be exactly one CONTROL DEVICE line with any id, and
        // eventually retries until the action is queued.
        eventually { assertTrue(poll("SN1").matches(Regex("C:\\d+:CONTROL DEVICE 01010105\n"))) }
        devAction("doorReboot_singleDev", door)
        eventually { assertTrue(poll("SN1").matches(Regex("C:\\d+:CONTROL DEVICE 03000000\n"))) }
        // A door without a parent on this platform is not this driver's.
        assertFailsWith<InvocationTargetException> { devAction("doorReboot_singleDev", orphan) }
    }

    @Test
    fun doorAndControllerResyncClearSyncStateAndReQueryOptions() {
        val controller = controller()
        val door1 = childDoor("SN1", controller)
        val door2 = childDoor("SN2", controller)
        start()
        for (sn in listOf("SN1", "SN2")) {
            post("/iclock/registry?SN=$sn", "~DeviceName=AC20,FirmVer=2.3.1")
            assertTrue(poll(sn).contains("GET OPTIONS"))
        }
        // After registry and a poll, each door has one sync element whose destination id is its
        // unid.
        assertEquals(setOf("${door1.unid}", "${door2.unid}"), syncElements().map { it.destinationId }.toSet())
        devAction("doorResync_singleDev", door1)
        eventually { assertEquals(1, evts(EvtCode.DOOR_RESYNC).size) }
        // A door resync raises one DOOR_RESYNC event and removes only that door's sync element.
        assertEquals(listOf("${door2.unid}"), syncElements().map { it.destinationId })
        // The resynced door gets GET OPTIONS again.
        assertTrue(poll("SN1").contains("GET OPTIONS"))

        devAction("controllerResync_singleDev", controller)
        eventually {
            assertEquals(1, evts(EvtCode.CONTROLLER_RESYNC).size)
            // A controller resync raises its own event plus one per child door, so DOOR_RESYNC
            // counts 1 from before plus 2, giving 3.
            assertEquals(3, evts(EvtCode.DOOR_RESYNC).size)
        }
        // The controller resync also leaves no sync elements.
        assertEquals(emptyList(), syncElements())
        assertTrue(poll("SN1").contains("GET OPTIONS"))
        assertTrue(poll("SN2").contains("GET OPTIONS"))
    }

    @Test
    fun softwareUpdateIsCheckedIssuedServedAndReported() {
        // A temporary update root, set in the daemon config before start.
        val root = Files.createTempDirectory("swupdates").toFile()
        globals.daemonConfig.softwareUpdateConfig = SoftwareUpdateConfig().apply { softwareUpdatePath = root.path }
        val door = childDoor("SN1", controller()) { devMod = DevMod.DOOR_ZK_OMNI_AC30 }
        fun update(filename: String) = tx { s ->
            SoftwareUpdate().apply {
                this.filename = filename; versionNumber = "2.3.1"
                devPlatform = DevPlatform.ZK_OMNI; devType = DevType.DOOR; devMod = DevMod.DOOR_ZK_OMNI_AC30
                s.save(this)
            }
        }
        // Same platform, type and DevMod as su, but its filename names AC20, so the action on this
        // AC30 door is refused.
        val wrongModel = update("omni-ac20-2.3.1.bin")
        val su = update("omni-ac30-2.3.1.bin")
        val bytes = "firmware image bytes".toByteArray()
        // Writes the firmware under the update's default path and filename; the expected checksum
        // and size come from these bytes.
        File(root, SoftwareUpdate.getDefaultPath(su)).apply { mkdirs() }.resolve(su.filename).writeBytes(bytes)
        start()
        assertTrue(poll("SN1").contains("GET OPTIONS"))

        assertFailsWith<InvocationTargetException> {
            devAction("doorSoftwareUpdate_singleDev", door, SoftwareUpdateDevActionParams().apply { softwareUpdate = wrongModel })
        }
        // Nothing issued yet: the file is not served.
        assertEquals(404, get("/iclock/file?SN=SN1&url=softwareUpdate-${su.unid}").statusCode())
        devAction("doorSoftwareUpdate_singleDev", door, SoftwareUpdateDevActionParams().apply { softwareUpdate = su })
        val command = eventually { poll("SN1").also { assertTrue(it.contains("UPGRADE"), it) } }
        // The driver-assigned command id, needed for the expected line and for the devicecmd
        // reply.
        val id = Regex("C:(\\d+):").find(command)!!.groupValues[1]
        assertEquals("C:$id:UPGRADE checksum=${DigestUtils.md5Hex(bytes)},url=softwareUpdate-${su.unid},size=${bytes.size}\n", command)

        // Once the command is issued, the file is served under url softwareUpdate-<unid>.
        val file = get("/iclock/file?SN=SN1&url=softwareUpdate-${su.unid}")
        assertEquals(200, file.statusCode())
        assertEquals(String(bytes), file.body())
        // An update that was never issued gives 404; a url of another form, or a missing url,
        // gives 400.
        assertEquals(404, get("/iclock/file?SN=SN1&url=softwareUpdate-${wrongModel.unid}").statusCode())
        assertEquals(400, get("/iclock/file?SN=SN1&url=other-${su.unid}").statusCode())
        assertEquals(400, get("/iclock/file?SN=SN1").statusCode())

        // Return=0 for that id raises a SOFTWARE_UPDATE event whose data is the update's version
        // number.
        assertEquals(200, post("/iclock/devicecmd?SN=SN1", "ID=$id&Return=0&CMD=UPGRADE").statusCode())
        assertEquals(listOf("2.3.1"), evts(EvtCode.SOFTWARE_UPDATE).map { it.data })
    }

    @Test
    fun doorModeAssertionPushesTheNewModeAndOtherKindsAreIgnored() {
        val door = door("SN1")
        start()
        // The options the door reports, with its current mode at Door1VerifyType=0.
        val options = "FirmVer=2.3.1,DateFmtFunOn=1,Door1VerifyType=0,NewVFStyles=0"
        // Answers the pending GET OPTIONS with options, then returns the next poll, which holds
        // the driver's reply.
        fun answerOptions(): String {
            val id = Regex("C:(\\d+):GET OPTIONS").find(poll("SN1"))!!.groupValues[1]
            post("/iclock/devicecmd?SN=SN1", "ID=$id&Return=0&CMD=GET OPTIONS\n$options")
            return poll("SN1")
        }
        // With no door mode asserted, the driver's SET OPTIONS leaves Door1VerifyType out.
        assertTrue(answerOptions().let { it.contains("SET OPTIONS") && !it.contains("Door1VerifyType") })

        // A CARD_ONLY door mode aimed at this door alone.
        val assertion = DevAspectStatePolicyAssertion().apply {
            doorMode = "CARD_ONLY"
            devExpression = DevExpression().apply {
                type = DevExpressionType.SPECIFIC
                generalDevRestriction = GeneralDevRestriction().apply { devs = setOf<Dev>(door) }
            }
        }
        val session = db.openSession()
        try {
            // Called directly on the driver with its own session, which finally closes even if the
            // call throws.
            driver.executeDevAspectStatePolicyAssertion_Door(null, PolicyActionContext(setOf(door)), true, assertion, SessionHolder(session), "")
        } finally {
            db.closeSession(session)
        }
        // Waits for the tasks the call started before polling.
        awaitTasks()
        // The new SET OPTIONS carries CARD_ONLY as Door1VerifyType=4.
        assertTrue(answerOptions().contains("Door1VerifyType=4"))

        // Kinds the device lacks are accepted and change nothing.
        for (m in ZkOmniDriver::class.java.declaredMethods.filter { it.name.matches(Regex("execute\\w+PolicyAssertion\\w*")) && !it.name.endsWith("_Door") }) {
            m.isAccessible = true
            m.invoke(driver, null, null, true, null, null, "")
        }
        awaitTasks()
        // None of those calls queued GET OPTIONS again.
        assertTrue(!poll("SN1").contains("GET OPTIONS"))
    }
}
