/*
 * Gives each test class a driver it can start against its own in-memory database and a free port,
 * plus helpers to seed doors, send device HTTP traffic and read back stored events, aspects and
 * sync elements. Tests seed the database through `tx` and `door` before `start`, because the
 * driver reads its doors when it starts; later changes reach it through `dbChange`. Work the
 * driver does on its executor is awaited with `awaitTasks` or retried with `eventually`. The
 * driver is stopped after each test only if it was started.
 */
package z9.drivers.zkteco.omni

import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.UUID
import org.hibernate.Session
import org.junit.jupiter.api.AfterEach
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.RoundRobinScheduledExecutorService
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.DoorConfig
import z9.om.dev.state.DevAspectStateValue
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sync.SyncStateElement

/** Starts the driver behind its licence check on a free loopback port with its own H2 database. */
abstract class DriverHarness {

    /**
     * A socket bound to port 0 gets a free port from the system and is closed at once, so the
     * driver can listen on that port.
     */
    val port = ServerSocket(0).use { it.localPort }
    val globals = Z9DaemonGlobals().apply {
        // A random name gives each test instance its own H2 database, and DB_CLOSE_DELAY=-1 keeps
        // it alive while the sessions of `tx` open and close.
        daemonConfig.dbUrl = "jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1"
        daemonConfig.zkOmniDriverConfig = ZkOmniDriverConfig().apply { webServerConfig.listenPort = port }
    }
    val db = DbFacade(logger, globals)
    val driver = ZkOmniDriver()
    private var started = false
    /**
     * Both are open so a subclass can switch to HTTPS with its own client.
     */
    open val scheme = "http"
    open val http: HttpClient = HttpClient.newHttpClient()

    fun start() {
        // Goes through the licensed entry point.
        driver.runLicensed(globals, ThreadGroup("test"))
        started = true
    }

    @AfterEach
    fun stopDriver() {
        if (started) {
            driver.stop()
            driver.join(5000)
        }
    }

    /**
     * Each call runs in its own session and transaction, committed after the block returns; the
     * session is closed even if the block throws, and then nothing is committed.
     */
    fun <T> tx(block: (Session) -> T): T {
        val session = db.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)
            return block(session).also { DbFacade.flushAndCommit(session) }
        } finally {
            db.closeSession(session)
        }
    }

    fun door(sn: String = "SN1", build: Door.() -> Unit = {}): Door = tx { s ->
        Door().apply {
            externalId = sn
            name = "Door $sn"
            enabled = true
            devPlatform = DevPlatform.ZK_OMNI
            devType = DevType.DOOR
            devMod = DevMod.DOOR_ZK_OMNI
            doorConfig = DoorConfig()
            build()
            s.save(this)
        }
    }

    /**
     * Tells the running driver about one database change and waits for the tasks it queues.
     */
    fun dbChange(op: DbChangeOp, clazz: Class<*>, unid: Int) {
        driver.onDbChanges(listOf(DbChange(op, clazz, unid)))
        awaitTasks()
    }

    /** Calls a host dev action by its name, as the host does, with a session of its own. */
    fun devAction(name: String, vararg args: Any?) {
        val session = db.openSession()
        try {
            // The method is found by name only, so the first declared method with that name is
            // used.
            val method = ZkOmniDriver::class.java.declaredMethods.first { it.name == name }
            method.isAccessible = true
            method.invoke(driver, SessionHolder(session), *args)
        } finally {
            db.closeSession(session)
        }
        awaitTasks()
    }

    /** Waits until the driver's executor has run what was queued so far, and what that queued. */
    fun awaitTasks() {
        val field = ZkOmniDriver::class.java.getDeclaredField("executor").apply { isAccessible = true }
        val executor = field.get(driver) as RoundRobinScheduledExecutorService
        // Two no-op tasks are waited for in turn: the first lets earlier tasks run, the second
        // lets the tasks those queued run.
        repeat(2) { executor.submit(0, Runnable {}).get() }
    }

    /** Retries [check] until it passes, for work the driver does on its executor threads. */
    fun <T> eventually(check: () -> T): T {
        // Failures are retried every 50 ms for up to 5 seconds, and the last failure is rethrown
        // after that.
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            try {
                return check()
            } catch (e: Throwable) {
                if (System.currentTimeMillis() > deadline) throw e
                Thread.sleep(50)
            }
        }
    }

    fun get(path: String): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("$scheme://localhost:$port$path")).GET().build(), HttpResponse.BodyHandlers.ofString())

    fun post(path: String, body: String): HttpResponse<String> =
        http.send(
            HttpRequest.newBuilder(URI("$scheme://localhost:$port$path")).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString()
        )

    /**
     * Events come back in unid order; a null code gives all of them.
     */
    fun evts(code: EvtCode? = null): List<Evt> = tx { s ->
        @Suppress("UNCHECKED_CAST")
        (s.createQuery("from Evt order by unid").list() as List<Evt>).filter { code == null || it.evtCode == code }
    }

    /**
     * Aspect names map to their values; a door with no stored aspects gives an empty map.
     */
    fun aspects(devUnid: Int): Map<String, String?> = tx { s ->
        @Suppress("UNCHECKED_CAST")
        (s.createQuery("from DevAspectStateValue where devUnid = :d").setParameter("d", devUnid).list() as List<DevAspectStateValue>)
            .associate { it.aspect to it.value }
    }

    fun syncElements(): List<SyncStateElement> = tx { s ->
        @Suppress("UNCHECKED_CAST")
        s.createQuery("from SyncStateElement order by unid").list() as List<SyncStateElement>
    }
}
