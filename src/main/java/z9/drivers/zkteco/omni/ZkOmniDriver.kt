package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import net.jcip.annotations.GuardedBy
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.criterion.Restrictions
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.redis.DistributedCache
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.ObjPropertyAuto
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.types.Door
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.platform.DevPlatformMgr
import z9.util.KeystoreUtil
import z9.webserver.HttpStatusCodeException
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver
    : DriverBase(logger)
{

    enum class VlBioPushMode
    {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    // Written by stop() on one thread and read by others, so it must be volatile.
    @Volatile
    private var stopping = false

    // if webServerConfig.useHttps is true, javalin is an https server, otherwise it is an http server
    private var javalin: Javalin? = null

    private var executor: RoundRobinScheduledExecutorService? = null
    private val propertiesSerializer = PropertiesSerializer()
    private val recordDeserializer = RecordDeserializer()
    private val syncObjTypes = arrayOf(
        SyncObjType.DATA_LAYOUT,
        SyncObjType.DATA_FORMAT,
        SyncObjType.HOL_TYPE,
        SyncObjType.HOL,
        SyncObjType.SCHED,
        SyncObjType.PRIV,
        SyncObjType.CRED_HOLDER,
        SyncObjType.CRED,
        SyncObjType.BIO_SAMPLE_DATA
    )
    private val syncObjSubTypes = setOf(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.DATA_FORMAT_BINARY
    )
    // Per-type change limits; every type in syncObjTypes has an entry here, and both lists should
    // change together.
    private val maxChanges = mapOf(
        SyncObjType.DATA_LAYOUT to 50,
        SyncObjType.DATA_FORMAT to 50,
        SyncObjType.HOL_TYPE to 3,
        SyncObjType.HOL to 100,
        SyncObjType.SCHED to 50,
        SyncObjType.PRIV to 50,
        SyncObjType.CRED to 100,
        SyncObjType.CRED_HOLDER to 100,
        SyncObjType.BIO_SAMPLE_DATA to 50
    )
    // Built from syncObjTypes, so it must stay declared after it; Kotlin initialises properties in
    // declaration order.
    private val syncObjTypesWithLinked = buildSyncObjTypesWithLinked(syncObjTypes)
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler
    // Synchronize on this map before any access. Being a WeakHashMap, it may drop an entry once no
    // other reference to its key string remains.
    @GuardedBy("unknownSerialNumbers")
    private val unknownSerialNumbers = WeakHashMap<String, Int>()
    private var unknownSerialNumbersReported = 0
    // Caps unknownSerialNumbersReported over the driver's lifetime, so a flood of unknown serial
    // numbers stops producing reports after 500.
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL = 500
    private val SCHED_PLACEHOLDER_OBJ_VERSION = -1
    private val DEVICE_TYPE_ACC = "acc"
    // Synchronize on this map itself before reading or writing it.
    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported = mutableMapOf<String, String>()
    private val MAX_REJECTED_ATTEMPTS = 3

    override fun run(
        daemonGlobals: Z9DaemonGlobals,
        threadGroup: ThreadGroup
    ) {
        // Both checks run before any field is set or the server starts, so a failure leaves the
        // driver with nothing to stop.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)

        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // use the DistributedCache if there is one, otherwise a local cache
        val distributedCache: DistributedCache =
            daemonGlobals.driverCoordinator.getDistributedCache()
            ?: LocalSerializingCacheImpl()
        // Without a distributed cache, door states live only in this process's local cache and are
        // not shared.
        this.doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        driverManagedStateDistributor =
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(
                PLATFORM,
                javaClass.name
            )

        // A missing driver config section falls back to a default ZkOmniDriverConfig instead of
        // failing.
        val driverConfig =
            daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
        val webServerConfig = driverConfig.webServerConfig
        // A listenPort of 0 means unset, so the server falls back to port 7100.
        val listenPort = if (webServerConfig.listenPort != 0) {
            webServerConfig.listenPort
        } else {
            7100
        }

        val scheme: String
        if (webServerConfig.isUseHttps) {
            // With useHttps set, a missing keystoreConfig or keystore makes run throw before any
            // server or executor is created.
            val keystoreConfig =
                webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystore = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            // Runs before the SslContextFactory is given the keystore path, so a missing keystore
            // file is created first rather than failing at server start.
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
            // setup Javalin web server using SSL (https)
            val sslContextFactory = SslContextFactory.Server().apply {
                this.keyStorePath = keystore
                setKeyStorePassword(keystoreConfig.keystorePassword)
            }
            val httpConfig = HttpConfiguration().apply {
                secureScheme = "https"
                securePort = listenPort
                // With SNI host checking off, Jetty does not reject requests whose SNI host name
                // differs from the certificate's, so devices can connect by IP address or by
                // another host name.
                addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false })
            }
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = listenPort
                // The connector sets its own port as well as jetty.port; TLS is unwrapped by the
                // SslConnectionFactory and then handed to the plain HTTP/1.1 factory.
                javalinConfig.jetty.addConnector { server, _ ->
                    ServerConnector(
                        server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig)
                    ).apply { port = listenPort }
                }
                // This route table must match the one in the http branch; a route added to only
                // one is answered by the 404 handler under the other scheme.
                javalinConfig.routes.apiBuilder {
                    path("iclock") {
                        path("cdata") {
                            get {
                                handleGetCData(it)
                            }
                            post {
                                handlePostCData(it)
                            }
                        }
                        path("registry") {
                            post {
                                handlePostRegistry(it)
                            }
                        }
                        path("push") {
                            post {
                                handlePush(it)
                            }
                        }
                        path("ping") {
                            get {
                                handleGetPing(it)
                            }
                        }
                        path("getrequest") {
                            get {
                                handleGetRequest(it)
                            }
                        }
                        path("devicecmd") {
                            post {
                                handleDeviceCmd(it)
                            }
                        }
                        path("querydata") {
                            post {
                                handlePostQueryData(it)
                            }
                        }
                        path("file") {
                            get {
                                handleGetFile(it)
                            }
                        }
                        path("health-check") {
                            get {
                                handleGetHealthCheck(it)
                            }
                        }
                    }
                }
                // HttpStatusCodeException keeps its own status and message; any other exception
                // reaches the next handler and the client sees only a generic 500.
                javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    ctx.status(e.statusCode).result(e.message ?: "")
                }
                javalinConfig.routes.exception(java.lang.Exception::class.java) { e, ctx ->
                    logger.warn("Exception handling request: ${ctx.method()} ${ctx.path()}: $e", e)
                    ctx.status(500).result("Internal server error")
                }
                // catch-all 404 handler to log details of unhandled request
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
            scheme = "https"
        } else {
            // setup Javalin web server using non-SSL (http)
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.routes.apiBuilder {
                    path("iclock") {
                        path("cdata") {
                            get {
                                handleGetCData(it)
                            }
                            post {
                                handlePostCData(it)
                            }
                        }
                        path("registry") {
                            post {
                                handlePostRegistry(it)
                            }
                        }
                        path("push") {
                            post {
                                handlePush(it)
                            }
                        }
                        path("ping") {
                            get {
                                handleGetPing(it)
                            }
                        }
                        path("getrequest") {
                            get {
                                handleGetRequest(it)
                            }
                        }
                        path("devicecmd") {
                            post {
                                handleDeviceCmd(it)
                            }
                        }
                        path("querydata") {
                            post {
                                handlePostQueryData(it)
                            }
                        }
                        path("file") {
                            get {
                                handleGetFile(it)
                            }
                        }
                        path("health-check") {
                            get {
                                handleGetHealthCheck(it)
                            }
                        }
                    }
                }
                javalinConfig.routes.exception(HttpStatusCodeException::class.java) { e, ctx ->
                    ctx.status(e.statusCode).result(e.message ?: "")
                }
                javalinConfig.routes.exception(java.lang.Exception::class.java) { e, ctx ->
                    logger.warn("Exception handling request: ${ctx.method()} ${ctx.path()}: $e", e)
                    ctx.status(500).result("Internal server error")
                }
                // catch-all 404 handler to log details of unhandled request
                javalinConfig.routes.error(404) { ctx ->
                    logger.warn("Unhandled request: ${ctx.method()} ${ctx.path()} - ${ctx.queryParamMap()}")
                    ctx.status(404).result("Not found")
                }
            }
            scheme = "http"
        }

        logger.info("Starting Javalin web server, using $scheme, listening on port $listenPort")
        // In the https branch the same port is also set on the SSL connector.
        javalin!!.start(listenPort)

        // A missing numExecutorThreads gives one executor thread.
        val numThreads = driverConfig.numExecutorThreads ?: 1
        if (numThreads > 1) {
            if (logger.isDebugEnabled) {
                logger.debug("numExecutorThreads: $numThreads")
            }
        }
        executor = RoundRobinScheduledExecutorService(
            threadGroup,
            "<$NAME>",
            numThreads
        )

        // Runs synchronously after the web server has started, but before either dev-state task is
        // submitted.
        addDoorStates()

        executor!!.submit(null, InitialDevStateRunnable())
        // The periodic task's first run is delayed by 15 minutes, leaving the startup pass to
        // InitialDevStateRunnable.
        executor!!.schedule(null, PeriodicDevStateRunnable(), 15, TimeUnit.MINUTES)
    }

    override fun stop() {
        // Set before the server and executor are stopped, so work still running can see that
        // shutdown has begun.
        stopping = true
        javalin?.stop()
        // shutdownNow interrupts running tasks rather than waiting for them; join(millis) is the
        // way to wait.
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    override fun getThreads(): List<Thread>? =
            executor?.allThreads

    /**
     * @return the DoorState for the given door unid, or null if there is none
     */
    private fun findDoorStateByUnid(doorUnid: Int): DoorState? =
            doorStatesBackingStore.get(doorUnid)

    /**
     * Like [findDoorStateByUnid], but if not found, throws an exception instead of returning null.
     */
    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState =
        findDoorStateByUnid(doorUnid)
            ?: throw Exception("DoorState not found for unid=$doorUnid")

    /**
     * If any Door objects exist that correspond to the driver's platform, add them to
     * the set of managed door states.
     */
    private fun addDoorStates() {
        if (logger.isTraceEnabled) {
            logger.trace("addDoorStates")
        }
        var addedCount = 0
        var totalCount = 0
        var exceptionCount = 0
        // The session is always closed in the finally block; an exception from the query or the
        // commit propagates out of run.
        dbFacade.openSession().also { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)
                // The query keeps only enabled doors on this platform; servicedByThisDriver then
                // narrows them by devMod.
                val criteria = session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
                val doors = criteria.list() as List<Door>
                doors.forEach { door ->
                    try {
                        if (!servicedByThisDriver(door)) {
                            return@forEach
                        }
                        totalCount++
                        if (addDoorState(door, session)) {
                            addedCount++
                        }
                    } catch (e: Exception) {
                        logger.warn("${logPrefix(door)}addDoorState failed for ${DoorRef(door)}: $e", e)
                        exceptionCount++
                    }
                }
                DbFacade.flushAndCommit(session)
                logger.info("addDoorStates: added $addedCount DoorStates")
                // Failed doors are reported separately; addedCount counts only doors for which
                // addDoorState returned true.
                if (exceptionCount > 0) {
                    logger.warn("addDoorStates: failed to add $exceptionCount DoorStates")
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    // Only these four devMods are handled; any other devMod, including null, returns false.
    private fun servicedByThisDriver(dev: Dev): Boolean {
        return when (dev.devMod) {
                DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER,
                DevMod.DOOR_ZK_OMNI,
                DevMod.DOOR_ZK_OMNI_AC20,
                DevMod.DOOR_ZK_OMNI_AC30 -> true
            else -> false
        }
    }

    companion object {
        val PLATFORM = DevPlatform.ZK_OMNI
        const val NAME = "ZKTeco Omni Driver"
        private val doorDevMod = DevMod.DOOR_ZK_OMNI
        private val syncStateTrackerDevPlatform = DevPlatform.ZK_OMNI
        private var doorDisableEncryptionDefault = false
        private var MULTI_CARD_USER_MODE_ENABLED:Boolean = true
        private var VL_BIO_PUSH_MODE: VlBioPushMode = VlBioPushMode.BIOPHOTO_ONLY
        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS
    }

}
