/*
 * Drives the driver over HTTP the way a device does, from first contact through registration, push
 * settings, ping and table uploads. Each test adds doors to the database, starts the driver, then
 * checks the replies and the events and aspects the driver stored. A door's first `options=all`
 * handshake only gets the full settings once the serial number has been registered through the
 * registry endpoint.
 */
package z9.drivers.zkteco.omni

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import z9.om.dev.DevMod
import z9.om.dev.state.DevAspect
import z9.om.evt.EvtCode

class DeviceHandshakeTest : DriverHarness() {

    /**
     * Posts a registry request for the serial number; the default body carries a device name and
     * firmware version in comma-separated key=value form.
     */
    private fun register(sn: String, body: String = "~DeviceName=AC20,FirmVer=2.3.1") =
        post("/iclock/registry?SN=$sn", body)

    @Test
    fun handshakeAnswersRegisteredDoorsWithTheIni() {
        door("SN1")
        start()
        // Before registration, a handshake for a known door gets a bare OK instead of the
        // settings.
        assertEquals("OK", get("/iclock/cdata?SN=SN1&options=all&DeviceType=acc").body())
        register("SN1")
        val ini = get("/iclock/cdata?SN=SN1&options=all&DeviceType=acc").body().lines()
        // Registry code and session id must be present and non-empty, so a bare `RegistryCode=`
        // line would fail.
        assertTrue(ini.any { it.startsWith("RegistryCode=") && it.length > "RegistryCode=".length }, "$ini")
        assertTrue("ServerVersion=${z9.presentation.SoftwareVersion.VERSION}" in ini, "$ini")
        assertTrue(ini.any { it.startsWith("SessionId=") && it.length > "SessionId=".length }, "$ini")
        // Either form of the transaction setting is accepted.
        assertTrue("TransInterval=2" in ini || ini.any { it.endsWith("=User Transaction") }, "$ini")

        // Asking with another device type than the one used before is refused.
        val other = get("/iclock/cdata?SN=SN1&options=all&DeviceType=att")
        assertEquals(400, other.statusCode())
        get("/iclock/cdata?SN=SN1&options=all&DeviceType=att")
        assertEquals(1, evts(EvtCode.EXTERNAL).size)
        // An options value other than `all` is a bad request.
        assertEquals(400, get("/iclock/cdata?SN=SN1&options=x").statusCode())
    }

    @Test
    fun registrationStoresFirmwareAndQueuesOptionsAndReconcile() {
        val door = door("SN1") { devMod = DevMod.DOOR_ZK_OMNI_AC30 }
        start()
        val reply = register("SN1")
        assertEquals(200, reply.statusCode())
        assertTrue(reply.body().startsWith("RegistryCode="))
        // Re-registration keeps the code.
        assertEquals(reply.body(), register("SN1").body())
        assertEquals("2.3.1", aspects(door.unid)[DevAspect.SOFTWARE_VERSION.name])
        // The device reports another model than the door's devMod: one event.
        assertEquals(1, evts(EvtCode.EXTERNAL).size)
        // First poll: options are queried first, then the user reconcile comes with the sync batch.
        assertTrue(get("/iclock/getrequest?SN=SN1").body().contains("GET OPTIONS"))

        // A body without the leading tilde and a body with no key=value pairs are both refused.
        assertEquals(400, register("SN1", "FirmVer=1").statusCode())
        assertEquals(400, register("SN1", "garbage").statusCode())
        // An unregistered serial number is refused each time, but the last assertion expects one
        // rejection event per serial number, in the order first seen.
        assertEquals(400, register("UNKNOWN").statusCode())
        assertEquals(400, register("UNKNOWN").statusCode())
        register("OTHER")
        assertEquals(listOf("UNKNOWN", "OTHER"), evts(EvtCode.UNKNOWN_DOOR_REJECTED).map { it.data })
    }

    @Test
    fun pushSettingsAndPing() {
        door("SN1")
        start()
        // An empty push request still gets the session and server version, and never the registry
        // code.
        val config = post("/iclock/push?SN=SN1", "").body().lines()
        assertTrue(config.any { it.startsWith("SessionId=") }, "$config")
        assertTrue("ServerVersion=${z9.presentation.SoftwareVersion.VERSION}" in config, "$config")
        assertTrue(config.none { it.startsWith("RegistryCode=") }, "$config")
        assertEquals("OK", get("/iclock/ping?SN=SN1").body())
    }

    @Test
    fun otherUploadsAreAcceptedAndUnsupportedLogsReportedOnce() {
        door("SN1")
        start()
        // Options, operation log, attendance log and unknown tables are all answered 200; only one
        // EXTERNAL event results from them together.
        assertEquals(200, post("/iclock/cdata?SN=SN1&table=options", "~DeviceName=AC20,FirmVer=1").statusCode())
        assertEquals(200, post("/iclock/cdata?SN=SN1&table=OPERLOG", "OPLOG 4\t0\t2024-01-01 00:00:00").statusCode())
        assertEquals(200, post("/iclock/cdata?SN=SN1&table=ATTLOG", "1\t2024-01-01 00:00:00").statusCode())
        assertEquals(200, post("/iclock/cdata?SN=SN1&table=whatever", "x").statusCode())
        assertEquals(1, evts(EvtCode.EXTERNAL).size)
        assertEquals(200, get("/iclock/cdata?SN=SN1&table=tabledata").statusCode())
    }
}
