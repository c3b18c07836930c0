/*
 * Covers the driver as the host runs it: the licence check on `run`, start and stop, reacting to
 * database changes, health checks, and the comm state of doors and placeholder controllers. Serial
 * numbers are checked on every endpoint, and the tests expect 400 for a request without one and
 * 503 for a door that is unknown or disabled on data endpoints. A second class starts the server
 * over HTTPS with a keystore path in a temporary directory and a client that accepts any server
 * certificate.
 */
package z9.drivers.zkteco.omni

import java.net.ConnectException
import java.net.http.HttpClient
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import java.security.cert.X509Certificate
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import z9.daemon.KeystoreConfig
import z9.db.DbChangeOp
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.evt.EvtCode

class HostJobsTest : DriverHarness() {

    @Test
    fun runIsRefusedByTheLicenceCheck() {
        // Plain `run` fails, and since no server was started the next request cannot connect.
        assertFailsWith<Exception> { ZkOmniDriver().run(globals, ThreadGroup("refused")) }
        assertFailsWith<ConnectException> { get("/iclock/health-check") }
    }

    @Test
    fun startServesEnabledDoorsAndStopEndsServerAndTasks() {
        door("SN1")
        door("SN2") { enabled = false }
        // A placeholder controller on the same platform is reported ONLINE once the driver runs.
        val placeholder = tx { s ->
            Controller().apply {
                devPlatform = DevPlatform.ZK_OMNI
                devType = DevType.DOOR
                devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER
                enabled = true
                s.save(this)
            }
        }
        start()
        assertEquals(200, get("/iclock/ping?SN=SN1").statusCode())
        // The disabled door is not served.
        assertEquals(503, get("/iclock/ping?SN=SN2").statusCode())
        eventually { assertEquals("ONLINE", aspects(placeholder.unid)["COMM"]) }
        assertTrue(driver.threads!!.isNotEmpty())
        driver.stop()
        driver.join(5000)
        // After stop, every driver thread ends and the port no longer accepts connections.
        eventually { assertTrue(driver.threads!!.none { it.isAlive }) }
        assertFailsWith<ConnectException> { get("/iclock/ping?SN=SN1") }
    }

    @Test
    fun dbChangesAddRemoveAndReQueryDoorStates() {
        start()
        val door = door("SN3")
        // A door stored after start is not served until the driver is told of the insert.
        assertEquals(503, get("/iclock/ping?SN=SN3").statusCode())
        dbChange(DbChangeOp.INSERT, Door::class.java, door.unid)
        eventually { assertEquals(200, get("/iclock/ping?SN=SN3").statusCode()) }

        tx { s -> s.get(Door::class.java, door.unid).enabled = false }
        dbChange(DbChangeOp.UPDATE, Door::class.java, door.unid)
        eventually { assertEquals(503, get("/iclock/ping?SN=SN3").statusCode()) }
        // Disabling a door removes its COMM aspect instead of leaving its last value.
        assertNull(aspects(door.unid)["COMM"])

        val controller = tx { s ->
            Controller().apply { devPlatform = DevPlatform.ZK_OMNI; devMod = DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER; s.save(this) }
        }
        dbChange(DbChangeOp.INSERT, Controller::class.java, controller.unid)
        eventually {
            val states = aspects(controller.unid)
            assertEquals("ONLINE", states["COMM"])
            // A placeholder controller added later is reported ONLINE and ENCRYPTED.
            assertEquals("ENCRYPTED", states["COMM_ENCRYPTION"])
        }
    }

    @Test
    fun healthCheckAnswersTheHostAndTheDevice() {
        start()
        assertEquals(200, get("/iclock/health-check").statusCode())
        driver.healthCheck()
    }

    @Test
    fun doorGoesOfflineWithoutContactAndOnlineOnContact() {
        val door = door("SN4")
        start()
        // A periodic check with no contact from the door marks it OFFLINE.
        driver.PeriodicDevStateRunnable().run()
        eventually { assertEquals("OFFLINE", aspects(door.unid)["COMM"]) }
        // One poll is enough to bring it back ONLINE, with serial number and last contact time set
        // and an online event saved.
        assertEquals(200, get("/iclock/getrequest?SN=SN4").statusCode())
        eventually {
            val states = aspects(door.unid)
            assertEquals("ONLINE", states["COMM"])
            assertEquals("SN4", states["SERIAL_NUMBER"])
            assertTrue(states["LAST_COMM"] != null)
        }
        assertTrue(evts(EvtCode.DOOR_COMM_ONLINE).isNotEmpty())
    }

    @Test
    fun unknownOrUnavailableDoorsAndMissingSerialNumbers() {
        door("SN5") { enabled = false }
        start()
        // Without SN the reply is 400 with a plain text message.
        assertEquals(400, get("/iclock/cdata?options=all").statusCode())
        assertEquals("Missing SN parameter", get("/iclock/cdata?options=all").body())
        assertEquals(400, get("/iclock/getrequest").statusCode())
        // Ping and devicecmd answer 400 for an unknown serial number, while data and poll
        // endpoints answer 503 for unknown and disabled doors.
        assertEquals(400, get("/iclock/ping?SN=NOPE").statusCode())
        assertEquals(503, post("/iclock/cdata?SN=NOPE&table=rtlog", "").statusCode())
        assertEquals(503, post("/iclock/cdata?SN=SN5&table=rtlog", "").statusCode())
        assertEquals(503, get("/iclock/getrequest?SN=SN5").statusCode())
        assertEquals(400, post("/iclock/devicecmd?SN=NOPE", "ID=1&Return=0&CMD=DATA").statusCode())
        // The handshake of an unknown serial number gets OK, the same as an unregistered door.
        assertEquals("OK", get("/iclock/cdata?SN=NOPE&options=all").body().trim())
    }
}

class HttpsStartTest : DriverHarness() {

    /**
     * A TLS context whose trust manager accepts any client or server chain, so the certificate in
     * the keystore the driver uses is not needed by the client.
     */
    private val trustAll = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }), null)
    }
    override val scheme = "https"
    override val http: HttpClient = HttpClient.newBuilder().sslContext(trustAll).build()

    @Test
    fun httpsServesWithAGeneratedKeystore() {
        val dir = Files.createTempDirectory("keystore")
        // The keystore file does not exist yet in the new temporary directory when the driver
        // starts.
        globals.daemonConfig.zkOmniDriverConfig.webServerConfig.apply {
            isUseHttps = true
            keystoreConfig = KeystoreConfig().apply { keystore = dir.resolve("ks.p12").toString(); keystorePassword = "secret" }
        }
        start()
        assertEquals(200, get("/iclock/health-check").statusCode())
        assertEquals("Missing SN parameter", get("/iclock/cdata").body())
        driver.healthCheck()
    }
}
