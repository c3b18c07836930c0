/*
 * Runs an HTTP or HTTPS server that speaks the ZKTeco push protocol under /iclock and keeps each
 * enrolled Omni door in step with the database. Every device request finds its Door by the SN
 * query parameter, claims that door through the DriverManagedStateDistributor, works in one
 * Hibernate session, writes the DoorState back to the backing store, commits and releases the
 * claim. A getrequest poll is answered with exactly one reply chosen by priority, ending in a
 * batch of table-record commands built from the SyncStateTracker; each command id is mapped to its
 * SyncUpdateSpec, so the devicecmd acknowledgement either advances that sync state or holds it
 * back. Database changes and operator actions run on the executor and only queue commands on the
 * DoorState for the next poll.
 */
package z9.drivers.zkteco.omni

import io.javalin.Javalin
import io.javalin.apibuilder.ApiBuilder.get
import io.javalin.apibuilder.ApiBuilder.path
import io.javalin.apibuilder.ApiBuilder.post
import io.javalin.http.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.Date
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import net.jcip.annotations.GuardedBy
import org.apache.commons.codec.digest.DigestUtils
import org.apache.logging.log4j.Logger
import org.eclipse.jetty.http.HttpStatus
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.config.ZkOmniDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.commondata.CommonCredTemplates
import z9.db.commondata.CommonDoorModes
import z9.db.devstatedelta.ActivityStateDelta
import z9.db.devstatedelta.BatteryStateDelta
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.db.devstatedelta.DevAspectStateDelta
import z9.db.devstatedelta.DoorModeDelta
import z9.db.devstatedelta.ExternalStateDelta
import z9.db.devstatedelta.PowerStateDelta
import z9.db.devstatedelta.TamperStateDelta
import z9.drivers.DoorOfflineException
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.AccessTransaction
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.drivers.diagnostics.HealthCheckHandler
import z9.drivers.policy.ExpressionEvaluator
import z9.drivers.policy.PolicyActionContext
import z9.drivers.redis.DistributedCache
import z9.drivers.redis.LocalSerializingCacheImpl
import z9.drivers.sync.SyncActionType
import z9.drivers.sync.SyncStateTracker
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.ClientConfiguration
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.DeviceCmd
import z9.drivers.zkteco.omni.om.InitializeResponse
import z9.drivers.zkteco.omni.om.PropertiesSerializer
import z9.drivers.zkteco.omni.om.ZkOmniDoorDevModConfig
import z9.drivers.zkteco.omni.om.records.BioData
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.RealTimeState
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.AccountLinked
import z9.om.IntUnique
import z9.om.ObjPropertyAuto
import z9.om.Partitioned
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.datalayout.DataLayout
import z9.om.cred.priv.CredPrivBinding
import z9.om.cred.priv.Priv
import z9.om.cred.priv.RolePrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.ApbMethod
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevModConfigType
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.MultiCredDoorAccessRestrictionElement
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.actions.SoftwareUpdateDevActionParams
import z9.om.dev.state.ActivityState
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.state.PowerState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.om.dev.types.Door
import z9.om.dev.types.DoorMode
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.policy.CredReaderDisplayPolicyAssertion
import z9.om.policy.DevAspectStatePolicyAssertion
import z9.om.policy.ElevatorFloorAccessPolicyAssertion
import z9.om.policy.Policy
import z9.om.policy.PolicyVariablePolicyAssertion
import z9.om.policy.expression.DevExpressionType
import z9.om.sched.Hol
import z9.om.sched.HolType
import z9.om.sched.Sched
import z9.om.softwareupdate.SoftwareUpdate
import z9.om.sync.SyncDestinationType
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.platform.DevPlatformMgr
import z9.platform.zkteco.omni.ZkOmniSoftwareUpdateFilenameParser
import z9.presentation.SoftwareVersion
import z9.util.Bytes
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webserver.HttpStatusCodeException
import z9.webserver.ServiceUnavailableException
import z9.xml.ControllerRef
import z9.xml.DevRef
import z9.xml.DoorRef
import z9.xml.PrivRef

/**
 * Shared by the driver class and by every other function in this file; DriverBase receives the
 * same instance through the constructor, so all log lines of this driver share one logger name.
 */
internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")

/**
 * Commands are queued with id 0 and only get a real id from doorState.commandId when
 * doHandleGetRequest sends them, so ids stay in send order even when a command waits on the
 * DoorState across several polls.
 */
private const val COMMAND_ID_TO_BE_SET_LATER = 0

/**
 * updateDoorDevState reports ONLINE only while the time since lastPing is strictly below this
 * value, which is 900000 ms.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L

/** 15 minutes, matching [REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS]. */
private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = (REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS / 60000L).toInt()

/**
 * Used by doHandleGetOptionsResult when the door uses timed door APB but apbTimedDuration is null;
 * Door1InTimeAPB is then pushed as "60".
 */
private const val DEFAULT_APB_DURATION_SECONDS = 60 // Anti-passback delay.

/**
 * Compared with the type query parameter of a querydata POST; only this value routes the body to
 * doHandlePostQueryData_TableData, any other value or none treats the body as option values.
 */
private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"

/**
 * Fallback handed to effectiveDoorMode in doHandleGetOptionsResult, so a Door1VerifyType target
 * can always be derived even when the door has no mode of its own.
 */
internal val DEFAULT_DOOR_MODE: DoorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN()

/**
 * Shared by DoorSoftwareUpdateTask, which writes the relative url "softwareUpdate-<unid>" into the
 * UPGRADE command, and handleGetFile, which strips the prefix again; e.g. "softwareUpdate-42"
 * yields unid 42. Changing the value changes both sides together.
 */
const val URL_PREFIX = "softwareUpdate-"

/**
 * Driver for ZKTeco devices speaking the "Omni" protocol, where each device
 * corresponds to a single door.
 *
 * Each device poll (GET) gets exactly one reply: a single pending
 * one-shot command, a prebuilt payload, a batch built from sync state, or a plain "OK".
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver
    : DriverBase(logger)
{

    // Chooses which inbound bio path writes face and palm data to the database: the biophoto table
    // handler or the biodata table handler. The other path still parses and counts its records but
    // stores nothing.
    enum class VlBioPushMode
    {
        // Read only through VL_BIO_PUSH_MODE: doHandlePostTableRequest_BioPhoto skips face and
        // palm photos under BIODATA_ONLY, and doHandlePostTableRequest_BioData skips every
        // supported record under BIOPHOTO_ONLY.
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    // Written by stop() on a caller thread and read by the executor runnables, which return at
    // once when it is set; @Volatile makes the write visible to those threads without a lock.
    @Volatile
    private var stopping = false

    // if webServerConfig.useHttps is true, javalin is an https server, otherwise it is an http server
    private var javalin: Javalin? = null

    // Created in runLicensed after the web server is up and null before then, which is why callers
    // use executor!! or executor?. Door work is submitted with the door unid as key and a log
    // prefix.
    private var executor: RoundRobinScheduledExecutorService? = null
    // Turns InitializeResponse and ClientConfiguration objects into the key=value text returned to
    // the device.
    private val propertiesSerializer = PropertiesSerializer()
    // Parses one device table record (RtLog, RealTimeState, TemplateV10, BioPhoto, BioData) from
    // its text into the typed record class passed in; every bio handler calls it once per line.
    private val recordDeserializer = RecordDeserializer()
    // The order here is the order doHandleGetRequest walks the types in one poll, so within a
    // batch data layouts, data formats, holiday types, holidays and schedules are converted before
    // credentials; a SCHED converted earlier in the same poll already owns a timezone slot when a
    // CRED using it looks that slot up.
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
    /**
     * Sub types sent to the device: door creds, binary data formats and bio samples. An object with
     * another sub type is skipped without conversion. Objects with no sub type are not affected.
     */
    private val syncObjSubTypes = setOf(
        SyncObjSubType.CRED_DOOR,
        SyncObjSubType.DATA_FORMAT_BINARY,
        SyncObjSubType.TEMPLATE_V10,
        SyncObjSubType.BIO_PHOTO,
        SyncObjSubType.BIO_DATA_13773
    )
    // Per-type limit on how many changed elements one poll fetches from the SyncStateTracker; e.g.
    // at most 3 holiday types and 100 credentials per getrequest, with the rest left for later
    // polls. A type missing from this map would be queried with -1.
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
    // syncObjTypes plus the linked types of each; the only link is CRED to CRED_HOLDER, which is
    // already listed, so the set holds the same nine types.
    private val syncObjTypesWithLinked = buildSyncObjTypesWithLinked(syncObjTypes)
    // The three lateinit fields are assigned in runLicensed; reading one earlier throws
    // UninitializedPropertyAccessException, so nothing may use them before run.
    private lateinit var doorStatesBackingStore: DoorStatesBackingStore
    private lateinit var driverManagedStateDistributor: DriverManagedStateDistributor
    private lateinit var healthCheckHandler: HealthCheckHandler
    // Maps each unknown serial number that has been reported to a count; handleUnknownDoor reads
    // and writes it, together with unknownSerialNumbersReported, only while holding this map's
    // monitor.
    @GuardedBy("unknownSerialNumbers")
    //serial number -> report count
    private val unknownSerialNumbers = WeakHashMap<String, Int>()
    //limit total unknown SN reports
    private var unknownSerialNumbersReported = 0
    // Caps unknownSerialNumbersReported over the driver's lifetime, so a flood of unknown serial
    // numbers stops producing reports after 500.
    //this is per driver (server), not per door
    private val MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL = 500
    // Object version recorded with the slot claimed for a sched that has not been pushed yet.
    private val SCHED_PLACEHOLDER_OBJ_VERSION = -1
    /**
     * The only device type (push protocol mode) this driver implements: access control.
     */
    private val DEVICE_TYPE_ACC = "acc"
    /**
     * Unsupported protocol modes already reported, by device serial number, so each is reported once.
     */
    // Synchronize on this map itself before reading or writing it.
    @GuardedBy("unsupportedModeReported")
    private val unsupportedModeReported = mutableMapOf<String, String>()
    /**
     * How many times the device may reject a pushed record before it is parked.
     */
    private val MAX_REJECTED_ATTEMPTS = 3

    // Entry point called by the daemon; the licence and platform checks run before anything is
    // created, so if either throws no server is started and no field is assigned.
    override fun run(
        daemonGlobals: Z9DaemonGlobals,
        threadGroup: ThreadGroup
    ) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
        runLicensed(daemonGlobals, threadGroup)
    }

    /**
     * Everything run() does after its licence and platform checks.
     */
    internal fun runLicensed(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        // Set first because daemonGlobals and dbFacade are read by every handler and runnable
        // started below.
        this.daemonGlobals = daemonGlobals
        this.dbFacade = DbFacade(logger, daemonGlobals)
        this.healthCheckHandler = daemonGlobals.healthCheckHandler

        // use the DistributedCache if there is one, otherwise a local cache
        val distributedCache: DistributedCache =
            daemonGlobals.driverCoordinator.getDistributedCache()
            ?: LocalSerializingCacheImpl()
        // Every DoorState lives in this store, keyed by door unid; handlers read a DoorState with
        // get and write it back with update or put after changing it, so a change made without
        // that write is not kept in the store.
        this.doorStatesBackingStore = DoorStatesBackingStoreImpl_DistributedCache(distributedCache)

        // Claims and releases per door go through this distributor; every request handler and door
        // task claims the door before reading its DoorState and releases it in a finally block.
        driverManagedStateDistributor =
            daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(
                PLATFORM,
                javaClass.name
            )

        // A missing zkOmni section falls back to a default ZkOmniDriverConfig, and a listenPort of
        // 0 is replaced by 7100 just below; healthCheck repeats the same two defaults to find the
        // server.
        val driverConfig =
            daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
        val webServerConfig = driverConfig.webServerConfig
        val listenPort = if (webServerConfig.listenPort != 0) {
            webServerConfig.listenPort
        } else {
            7100
        }

        val scheme: String
        // HTTPS needs both a keystore config and a keystore path; either missing throws and aborts
        // the start. generateKeystoreIfMissing then creates the keystore file when it does not
        // exist yet, before Jetty opens it.
        if (webServerConfig.isUseHttps) {
            val keystoreConfig =
                webServerConfig.keystoreConfig ?: throw Exception("useHttps=true, but no keystoreConfig")
            val keystore = keystoreConfig.keystore ?: throw Exception("useHttps=true, but no keystore")
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig)
            // setup Javalin web server using SSL (https)
            val sslContextFactory = SslContextFactory.Server().apply {
                this.keyStorePath = keystore
                setKeyStorePassword(keystoreConfig.keystorePassword)
            }
            // isSniHostCheck=false stops Jetty's SecureRequestCustomizer from rejecting requests
            // whose SNI host name does not match the certificate.
            val httpConfig = HttpConfiguration().apply {
                secureScheme = "https"
                securePort = listenPort
                addCustomizer(SecureRequestCustomizer().apply { isSniHostCheck = false })
            }
            javalin = Javalin.create { javalinConfig ->
                javalinConfig.startup.showJavalinBanner = false
                javalinConfig.jetty.port = listenPort
                // The SSL connector is added explicitly on listenPort, wrapping HTTP/1.1 in TLS
                // through SslConnectionFactory followed by HttpConnectionFactory with the secure
                // configuration above.
                javalinConfig.jetty.addConnector { server, _ ->
                    ServerConnector(
                        server,
                        SslConnectionFactory(sslContextFactory, "http/1.1"),
                        HttpConnectionFactory(httpConfig)
                    ).apply { port = listenPort }
                }
                // The same route table is declared again in the plain HTTP branch below; a route
                // added or changed here has to be mirrored there, and so do the exception and 404
                // handlers.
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
                // A handler that throws an HttpStatusCodeException answers with that exception's
                // status and message; any other exception is logged with method and path and
                // answered with 500.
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
        // The server accepts requests from here on, before the executor and the DoorStates exist;
        // a poll that arrives in between finds no DoorState and is answered 503 Device not
        // available.
        javalin!!.start(listenPort)

        // Defaults to one executor thread when the config does not say.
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

        // Loads a DoorState for each enabled door this driver services, so device polls are
        // answered from now on.
        addDoorStates()

        // InitialDevStateRunnable runs once right away; PeriodicDevStateRunnable first runs after
        // the interval and then reschedules itself.
        executor!!.submit(null, InitialDevStateRunnable())
        executor!!.schedule(null, PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
    }

    // stopping is set before anything else, so runnables that start during shutdown return without
    // touching door state.
    override fun stop() {
        stopping = true
        javalin?.stop()
        executor?.shutdownNow()
    }

    override fun join(millis: Int) {
        executor?.join(millis)
    }

    // Null until runLicensed has created the executor.
    override fun getThreads(): List<Thread>? =
            executor?.allThreads

    /**
     * @return the DoorState for the given door unid, or null if there is none
     */
    private fun findDoorStateByUnid(doorUnid: Int): DoorState? =
            doorStatesBackingStore.get(doorUnid)

    /**
     * Like [findDoorStateByUnid], but if not found, throws a [DoorOfflineException] instead of
     * returning null.
     */
    private fun getOnlineDoorStateByUnid(doorUnid: Int): DoorState =
        findDoorStateByUnid(doorUnid)
            ?: throw DoorOfflineException("DoorState not found for unid=$doorUnid")

    /**
     * If any Door objects exist that correspond to the driver's platform, add them to
     * the set of managed door states.
     */
    private fun addDoorStates() {
        // Builds DoorStates for all enabled doors on this platform in one session and one
        // transaction, counting successes and failures; a door whose addDoorState throws is logged
        // and skipped so the others still load.
        if (logger.isTraceEnabled) {
            logger.trace("addDoorStates")
        }
        var addedCount = 0
        var totalCount = 0
        var exceptionCount = 0
        dbFacade.openSession().also { session ->
            try {
                DbFacade.beginTransactionIfNotActive(session)
                // The query filters on platform and enabled; servicedByThisDriver below then
                // narrows by devMod.
                val criteria = session.createCriteria(Door::class.java)
                    .add(Restrictions.eq(ObjPropertyAuto.Door.devPlatform.propertyName, PLATFORM))
                    .add(Restrictions.eq(ObjPropertyAuto.Door.enabled.propertyName, true))
                val doors = criteria.list() as List<Door>
                doors.forEach { door ->
                    try {
                        if (!servicedByThisDriver(door)) {
                            return@forEach
                        }
                        // totalCount counts only doors that pass servicedByThisDriver, whether or
                        // not a state was added for them.
                        totalCount++
                        if (addDoorState(door, session)) {
                            addedCount++
                        }
                    } catch (e: Exception) {
                        logger.warn("${logPrefix(door)}addDoorState failed for ${DoorRef(door)}: $e", e)
                        exceptionCount++
                    }
                }
                // One commit covers everything addDoorState wrote through the sync state trackers
                // of all doors.
                DbFacade.flushAndCommit(session)
                logger.info("addDoorStates: added $addedCount DoorStates")
                if (exceptionCount > 0) {
                    logger.warn("addDoorStates: failed to add $exceptionCount DoorStates")
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    // Matches by devMod only: the Omni API placeholder controller and the three Omni door modules;
    // any other module, including null, gives false.
    private fun servicedByThisDriver(dev: Dev): Boolean {
        return when (dev.devMod) {
                DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER,
                DevMod.DOOR_ZK_OMNI,
                DevMod.DOOR_ZK_OMNI_AC20,
                DevMod.DOOR_ZK_OMNI_AC30 -> true
            else -> false
        }
    }

    // Creates and stores the DoorState of one door while holding its claim; returns false when the
    // claim fails or the store already holds a state for that unid, so calling it again for a
    // loaded door changes nothing. The new tracker is opened in the caller's session, and the slot
    // maps are rebuilt from remote tags before the first poll, so a newly assigned slot never
    // lands on one the device already uses.
    private fun addDoorState(door: Door, session: Session): Boolean {
        val doorUnid = door.unid;
        val doorRef = EvtDevRef(door);
        val claimOwnership = "addDoorState";
        if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
            logger.warn("addDoorState: Unable to claim DoorState for $doorRef");
            return false
        }
        try {
            if (doorStatesBackingStore.contains(doorUnid)) {
                if (logger.isTraceEnabled) {
                    logger.trace("addDoorState: already added: " + DoorRef(door))
                }
                return false
            }
            logger.info("addDoorState: adding: " + DoorRef(door))
            val doorState = DoorState(door)
            doorState.syncStateTracker.open(session);
            // The slots already on the device, as the remote tags record them, stay taken.
            for (e in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.SCHED))
                doorState.timezoneSlotMap.parseRemoteTag(e.remoteTag)?.let { doorState.timezoneSlotMap.assignSlot(it, e.objUnid) }
            // Same for Wiegand data format slots: each DATA_FORMAT element's remote tag is parsed
            // back into its slot and held for that object.
            for (e in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.DATA_FORMAT))
                doorState.dataFormatSlotMap.parseRemoteTag(e.remoteTag)?.let { doorState.dataFormatSlotMap.assignSlot(it, e.objUnid) }
            // Queues a GET OPTIONS, so the first poll reads the device settings before any table
            // records are sent.
            setInitialGetOptionsCommand(doorState)
            doorStatesBackingStore.put(doorState);
            return true
        } finally {
            driverManagedStateDistributor.release(doorRef, claimOwnership);
        }
    }

    // Clearing the pending SET OPTIONS together with queuing GET OPTIONS means no options built
    // from an older reading go out; doHandleGetOptionsResult builds a fresh SET OPTIONS from the
    // new reply.
    private fun setInitialGetOptionsCommand(doorState : DoorState) {
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand();
        doorState.pendingSetOptionsCommand = null;
    }

    /**
     * The keys are sent as one comma-joined string, e.g.
     * "FirmVer,~SerialNumber,MachineTZ,...,NewVFStyles,MulCardUserFunOn". NewVFStyles is also
     * read back from the registry POST.
     */
    private fun initialGetOptionsCommand(): GetOptionsCommand =
        GetOptionsCommand(
            COMMAND_ID_TO_BE_SET_LATER,
            listOf(
                "FirmVer",
                "~SerialNumber",
                "MachineTZ",
                "DaylightSavingTimeOn",
                "DLSTMode",
                "DateFmtFunOn",
                "Door1InTimeAPB",
                "Door1MultiCardOpenDoor",
                "Door1FirstCardOpenDoor",
                DoorVerifyType.OPTION,
                DoorVerifyType.NEW_VF_STYLES,
                "MulCardUserFunOn",
            ).joinToString(",")
        )

    // Returns only a status code, computed by the shared HealthCheckHandler; healthCheck() calls
    // this route on localhost.
    private fun handleGetHealthCheck(ctx: Context) {
        ctx.status(healthCheckHandler.handleGetHealthCheck(logger))
    }

    // Answers a device GET on cdata: table downloads or, with options=all, the initialization
    // handshake. Unlike the other handlers it carries on when the SN matches no door, so an
    // unknown device gets a plain "OK" from the initialization path.
    private fun handleGetCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN");
        val options = ctx.queryParam("options"); // "all"
        val table = ctx.queryParam("table");
        val dataTableName = ctx.queryParam("tablename");

        // Nothing else can be done without the serial number, so no session is opened.
        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handleGetCData";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                // On a failed claim the exception leaves the handler while claimedDoorRef is still
                // null, so the finally block closes the session without releasing a claim it never
                // got.
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handleGetCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handleGetCData: Unable to claim DoorState for " + doorRef);
                }
            }
            // Set only after a successful claim, so the finally block releases exactly the ref
            // that was claimed, or nothing for an unknown door.
            claimedDoorRef = doorRef;
            val doorState: DoorState? = if (door != null) {
                findDoorStateByUnid(door.unid)
            } else {
                null;
            }

            if (door == null) {
                logger.info(logPrefix + "handleGetCData: Door not found with externalId=" + serialNumber)
            } else if (doorState == null) {
                logger.warn(
                    logPrefix + "handleGetCData: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
            } else {
                logPrefix = doorState.logPrefix
                logger.info(logPrefix + "handleGetCData");
            }

            // A table request is answered by doHandleGetTableRequest alone; the DoorState update
            // and commit further down run only for the options path.
            if (table != null) {
                doHandleGetTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName);
                return;
            }

            if (options == "all") {
                val deviceType = ctx.queryParam("DeviceType");
                // Only DeviceType=acc is served. Any other mode, such as attendance, is reported
                // once per serial number and mode and refused with a registry error, and the event
                // saved by the report is committed before returning. A request without DeviceType
                // is accepted.
                if (deviceType != null && deviceType != DEVICE_TYPE_ACC) {
                    reportUnsupportedProtocolMode(
                        session,
                        door,
                        logPrefix,
                        serialNumber,
                        deviceType,
                        ctx.queryParam("pushver"),
                        "handleGetCData"
                    );
                    ctx.status(400).result("registry=error\nError=Unsupported protocol mode")
                    DbFacade.flushAndCommitIfTransactionActive(session);
                    return;
                }

                // Registered doors get their initialization parameters and are reported online; an
                // unregistered or unknown door gets "OK".
                doHandleInitializationRequest(ctx, session, door, doorState, logPrefix, serialNumber);
            } else {
                ctx.status(400).result("Invalid options parameter")
            }
            // doorState is null for an unknown door, so only a known door's state is written back.
            if (doorState != null) {
                doorStatesBackingStore.update(doorState);
            }
            DbFacade.flushAndCommitIfTransactionActive(session);
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }

    // Answers a device POST on cdata, which carries uploaded table data. Both a Door and a loaded
    // DoorState are required; without either the device gets 503 and nothing is written.
    private fun handlePostCData(ctx: Context) {
        val serialNumber = ctx.queryParam("SN");
        val options = ctx.queryParam("options"); // "all"
        val table = ctx.queryParam("table");
        val dataTableName = ctx.queryParam("tablename");

        if (serialNumber == null) {
            ctx.status(400).result("Missing SN parameter");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handlePostCData";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handlePostCData: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handlePostCData: Unable to claim DoorState for " + doorRef);
                }
            }
            claimedDoorRef = doorRef;
            if (door == null) {
                logger.info(logPrefix + "handleCData: Door not found with externalId=" + serialNumber)
                // until the door is created, we have no ID so we can't do anything
                ctx.status(503).result("Device not available");
                return;
            }
            val doorState = findDoorStateByUnid(door.unid);
            if (doorState == null) {
                logger.warn(
                    logPrefix + "handleCData: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
                ctx.status(503).result("Device not available");
                return;
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handleCData: " + DoorRef(door))
            // The DoorState is written back and the session committed only after a table was
            // handled; a POST without a table gets 400 and no write.
            if (table != null) {
                doHandlePostTableRequest(ctx, session, door, doorState, logPrefix, table, dataTableName);
                doorStatesBackingStore.update(doorState);
                DbFacade.flushAndCommitIfTransactionActive(session);
            } else {
                ctx.status(400).result("No table specified for POST cdata: " + options);
            }
            return;
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }

    // Handles the device's registry POST. The body is parsed before any session or claim exists,
    // so a malformed body or a missing SN or ~DeviceName costs nothing but a 400 reply.
    private fun handlePostRegistry(ctx: Context) {
        val serialNumber = ctx.queryParam("SN")
        val deserializer = CommaSeparatedFormDataDeserializer()
        val properties: Map<String, Any?>
        try {
            properties = deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("handlePostRegistry: serialNumber=${serialNumber}: Unable to deserialize form data: $e", e);
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data");
            return;
        }

        // Extract device information from the form data
        val deviceName = properties["~DeviceName"] as String?
        val firmwareVersion = properties["FirmVer"] as String?

        if (serialNumber.isNullOrBlank() || deviceName.isNullOrBlank()) {
            if (serialNumber.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing SN parameter");
            }
            if (deviceName.isNullOrBlank()) {
                logger.warn("handlePostRegistry: Missing DeviceName parameter");
            }
            logger.warn("handlePostRegistry: Missing one or more required parameters")
            ctx.status(400).result("registry=error\nError=Missing required parameters");
            return;
        }

        val session = dbFacade.openSession();
        var claimedDoorRef : EvtDevRef? = null;
        val claimOwnership = "handlePostRegistry";

        try {
            var logPrefix : String = ""
            val door =
                DbFacade
                    .findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?;
            if (door != null) {
                logPrefix = logPrefix(door);
            }
            val doorRef = if (door != null) EvtDevRef(door) else null;
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, claimOwnership)) {
                    logger.warn(logPrefix + "handlePostRegistry: Unable to claim DoorState for " + doorRef)
                    throw ServiceUnavailableException("handlePostRegistry: Unable to claim DoorState for " + doorRef);
                }
            }
            claimedDoorRef = doorRef;
            // An unknown serial number raises at most one UNKNOWN_DOOR_REJECTED event per serial
            // number (see handleUnknownDoor), committed here before the 400 reply.
            if (door == null) {
                logger.info(logPrefix + "handlePostRegistry: Door not found with externalId=" + serialNumber)
                handleUnknownDoor(serialNumber, session, logPrefix);
                ctx.status(400).result("registry=error\nError=Device not found");
                DbFacade.flushAndCommitIfTransactionActive(session);
                return;
            }
            val doorState = findDoorStateByUnid(door.unid);
            if (doorState == null) {
                logger.warn(
                    logPrefix + "handlePostRegistry: DoorState not found for " + doorRef
                            + " with externalId=" + serialNumber
                );
                ctx.status(503).result("registry=error\nError=Device not available");
                DbFacade.flushAndCommitIfTransactionActive(session);
                return;
            }

            logPrefix = doorState.logPrefix
            logger.info(logPrefix + "handlePostRegistry: " + DoorRef(door) + ": " + ctx.body())

            // Save NewVFStyles from the device's registry POST; if absent, the current value is kept.
            val newVfStyles = properties[DoorVerifyType.NEW_VF_STYLES] as String?
            if (!newVfStyles.isNullOrBlank()) {
                // A non-blank value replaces doorState.newVfStyles; doHandleGetOptionsResult later
                // uses it to pick the verify-type encoding. A missing or blank value keeps the
                // cached one.
                doorState.newVfStyles = newVfStyles
            }

            // After this call the DoorState carries a registry code, the firmware version and a
            // queued GET OPTIONS; the update below persists them.
            doHandlePostRegistry(ctx, session, door, doorState, logPrefix, deviceName, firmwareVersion)

            doorStatesBackingStore.update(doorState);
            DbFacade.flushAndCommitIfTransactionActive(session);

        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, claimOwnership);
            }
            dbFacade.closeSession(session)
        }
    }

    //================================================

    /**
     * Serves firmware for a request with SN=<device-SN>&url=softwareUpdate-<unid>.
     *
     * The url param is treated as opaque; only the "softwareUpdate-" prefix is
     * checked before extracting the unid.
     */
    private fun handleGetFile(ctx: Context) {

        // Serves the firmware file named by an UPGRADE command. The checks run in order: SN and
        // url present, url starts with URL_PREFIX and the rest parses as an Int (e.g.
        // "softwareUpdate-42" gives 42, "softwareUpdate-x" gives 400), door exists, DoorState
        // loaded, the door's last issued UPGRADE names the same unid, the SoftwareUpdate row
        // exists, the file is on disk. No door claim is taken; the DoorState is only read.
        val sn = ctx.queryParam("SN")
        val url = ctx.queryParam("url")

        if (sn.isNullOrBlank() || url.isNullOrBlank()) {
            logger.warn("handleGetFile: missing SN or url query param: SN=$sn url=$url")
            ctx.status(400).result("Missing required parameters")
            return
        }

        //Extract the unid from "softwareUpdate-<unid>"
        if (!url.startsWith(URL_PREFIX)) {
            logger.warn("handleGetFile: unexpected url shape (does not start with softwareUpdate-): $url")
            ctx.status(400).result("Unrecognized url")
            return
        }
        val softwareUpdateUnid = url.substring(URL_PREFIX.length).toIntOrNull()
        if (softwareUpdateUnid == null) {
            logger.warn("handleGetFile: could not parse SoftwareUpdate unid from url=$url")
            ctx.status(400).result("Unrecognized url")
            return
        }

        val session = dbFacade.openSession()
        try {
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?

            if (door == null) {
                logger.warn("handleGetFile: door not found for SN=$sn")
                ctx.status(404).result("Device not found")
                return
            }

            val logPrefix = logPrefix(door)

            //Verify the door is tracked by our door state
            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn("${logPrefix}handleGetFile: DoorState not found for SN=$sn")
                ctx.status(503).result("Device not available")
                return
            }

            //Verify that we actually issued an UPGRADE command for this specific
            //softwareUpdate recently — cheap guard against serving the wrong binary
            //to the wrong SN.
            val lastIssued = doorState.lastIssuedUpgradeCommand
            // lastIssuedUpgradeCommand is set when doHandleGetRequest sends the UPGRADE and
            // cleared by handleUpgradeResult, so downloads are served only between sending the
            // command and the device reporting its result.
            if (lastIssued == null ||
                lastIssued.softwareUpdateUnid != softwareUpdateUnid
            ) {
                logger.warn(
                    "${logPrefix}handleGetFile: no recently-issued UPGRADE matches softwareUpdateUnid=$softwareUpdateUnid (lastIssued=${lastIssued?.softwareUpdateUnid}). Refusing to serve firmware to avoid cross-door leakage."
                )
                ctx.status(404).result("No matching pending upgrade")
                return
            }

            val softwareUpdate = session.get(
                z9.om.softwareupdate.SoftwareUpdate::class.java,
                softwareUpdateUnid
            )
            if (softwareUpdate == null) {
                logger.warn("${logPrefix}handleGetFile: SoftwareUpdate $softwareUpdateUnid not found in DB")
                ctx.status(404).result("SoftwareUpdate not found")
                return
            }

            //Resolve the file on disk.
            val folderRoot = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath
                ?: "swupdates"
            val folder = File(
                folderRoot,
                if (softwareUpdate.path.isNullOrBlank()) SoftwareUpdate.getDefaultPath(softwareUpdate) else softwareUpdate.path
            )
            val file = File(folder, softwareUpdate.filename)
            if (!file.isFile) {
                logger.warn("${logPrefix}handleGetFile: file not on disk: ${file.absolutePath}")
                ctx.status(404).result("File not on disk")
                return
            }

            logger.info(
                "${logPrefix}handleGetFile: streaming ${file.length()} bytes from ${file.absolutePath} to SN=$sn"
            )

            //Stream as raw binary.
            ctx.contentType("application/octet-stream")
            // Content-Length is set from the file size before streaming, so it equals the size
            // placed in the UPGRADE command as long as the file has not changed since.
            ctx.header("Content-Length", file.length().toString())

            //Write directly to the response output stream.
            val out = ctx.outputStream()
            // use closes the file stream even if copying fails; the response stream is flushed
            // afterwards and left to Javalin.
            file.inputStream().use { input ->
                input.copyTo(out)
            }
            out.flush()
        } finally {
            dbFacade.closeSession(session)
        }
    }


    /**
     * Handles a push request from the device identified by the SN query param.
     */
    private fun handlePush(ctx: Context) {

        // Handles the push handshake POST with the same find, claim, work, update, commit, release
        // sequence as the other handlers; doHandlePush generates the session id and reports the
        // door online.
        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handlePush: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handlePush"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?

            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handlePush: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handlePush: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            //Unknown serial numbers are reported by handleUnknownDoor, once per serial number.
            if (door == null) {
                logger.info("${logPrefix}handlePush: Door not found with externalId=$sn")
                // Saves an UNKNOWN_DOOR_REJECTED event at most once per serial number; the commit
                // right after persists it even though the reply is an error.
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val doorState = findDoorStateByUnid(door.unid)

            if (doorState == null) {
                logger.warn("${logPrefix}handlePush: DoorState not found for $doorRef with externalId=$sn")
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            // doorState.logPrefix replaces the prefix built from the Door for the rest of the
            // request.
            val logPrefix2 = doorState.logPrefix


            logger.info("${logPrefix2}handlePush: ${DoorRef(door)}")


            doHandlePush(ctx, session, door, doorState, logPrefix2)


            //always write the door state to db
            doorStatesBackingStore.update(doorState)


            //commit the push process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            driverManagedDoorRef?.let { driverManagedStateDistributor.release(it, operation) }


            dbFacade.closeSession(session)
        }
    }



    /**
     * Handles a ping request from the device identified by the SN query param.
     */
    private fun handleGetPing(ctx: Context) {

        // Handles the device heartbeat. An unknown door gets 400 without an event and without a
        // commit, unlike push and getrequest; for a known door only lastPing changes.
        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handleGetPing: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handleGetPing"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?


            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handleGetPing: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleGetPing: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            if (door == null) {
                logger.info("${logPrefix}handleGetPing: Door not found with externalId=$sn")
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                return
            }


            val doorState = findDoorStateByUnid(door.unid)


            if (doorState == null) {
                logger.warn("${logPrefix}handleGetPing: DoorState not found for $doorRef with externalId=$sn")
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                return
            }


            val logPrefix2 = doorState.logPrefix


            // Only lastPing changes; the comm state stored in the database is recomputed from it
            // later by updateDoorDevState.
            doHandleGetPing(ctx, session, door, doorState, logPrefix2)


            //always write the door state to db
            doorStatesBackingStore.update(doorState)


            //commit the ping process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            if (driverManagedDoorRef != null) {
                driverManagedStateDistributor.release(driverManagedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }



    /**
     * Handles a get request from the device identified by the SN query param.
     */
    private fun handleGetRequest(ctx: Context) {

        // Handles the device poll for pending commands; the reply body is produced by
        // doHandleGetRequest.
        val sn = ctx.queryParam("SN")
        if (sn.isNullOrBlank()) {
            logger.warn("handleGetRequest: Missing SN parameter")
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }


        if (logger.isDebugEnabled) logger.debug("handleGetRequest: serialNumber=$sn")


        val session = dbFacade.openSession()


        var driverManagedDoorRef: EvtDevRef? = null
        val operation = "handleGetRequest"
        try {

            var logPrefix = ""

            //find door for this request
            val door = DbFacade.findDevByExternalId(
                session, sn, DevPlatform.ZK_OMNI, DevType.DOOR
            ) as Door?


            if (door != null) {
                logPrefix = logPrefix(door)
            }


            val doorRef = door?.let { EvtDevRef(it) }


            //claim state
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn("${logPrefix}handleGetRequest: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleGetRequest: Unable to claim DoorState for $doorRef")
                }
                driverManagedDoorRef = doorRef
            }


            //Unknown serial numbers are reported by handleUnknownDoor, once per serial number.
            if (door == null) {
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(400)
                    .result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val doorState = findDoorStateByUnid(door.unid)


            if (doorState == null) {
                logger.warn("${logPrefix}handleGetRequest: DoorState not found for $doorRef with externalId=$sn")
                // A door that exists but has no DoorState, such as a disabled one, is also
                // reported through handleUnknownDoor before the 503.
                handleUnknownDoor(sn, session, logPrefix)
                ctx.status(503)
                    .result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }


            val logPrefix2 = doorState.logPrefix


            // registryCode is set by registration or initialization; a door that polls without
            // either during this DoorState's lifetime is still marked online here before its
            // commands are built.
            if (doorState.registryCode == null) {
                if (logger.isDebugEnabled) logger.debug("${logPrefix2}handleGetRequest: DoorState.registryCode is null")


                reportOnline(doorState, session)
            }


            doHandleGetRequest(ctx, session, door, doorState, logPrefix2)


            // Writes back command ids, cleared pending commands and the new
            // syncUpdateSpecsByCommandId entries; without it the acknowledgements of this batch
            // could not be matched to their specs.
            doorStatesBackingStore.update(doorState)


            //commit the getrequest process
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {

            //release
            if (driverManagedDoorRef != null) {
                driverManagedStateDistributor.release(driverManagedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }


    // Reports each unknown serial number once, and at most about 500 in the driver's lifetime.
    // Trace: the first 500 distinct numbers each raise the counter, so it reaches 500; the 501st
    // still sees 500, logs the suppression warning, is reported and takes it to 501; from then on
    // the counter exceeds the limit and nothing more is reported. The event is saved outside the
    // lock, in the caller's session, which the caller commits.
    private fun handleUnknownDoor(serialNumber: String, session: org.hibernate.Session, logPrefix: String) {
        if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: serialNumber=$serialNumber")


        var alreadyReported = false
        var tooManyReported = false


        // Check and counters change under the map's monitor, so two concurrent requests for the
        // same new number cannot both be reported.
        synchronized(unknownSerialNumbers) {
            val existingValue = unknownSerialNumbers.getOrDefault(serialNumber, 0)


            if (existingValue > 0) {
                alreadyReported = true
                if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Already reported unknown serial number $serialNumber")
            }


            if (unknownSerialNumbersReported > MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                tooManyReported = true
                if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Too many unknown serial numbers reported.")
            } else if (!alreadyReported) {
                //it's ok it's off by one
                if (unknownSerialNumbersReported == MAX_UNKNOWN_SERIAL_NUMBERS_TO_REPORT_TOTAL) {
                    logger.warn("handleUnknownDoor: Too many unknown serial numbers reported. Suppressing further reports.")
                }
                unknownSerialNumbersReported++


                if (existingValue < Int.MAX_VALUE) {
                    unknownSerialNumbers[serialNumber] = existingValue + 1
                }
            }
        }


        if (alreadyReported || tooManyReported) {
            if (logger.isTraceEnabled) logger.trace("${logPrefix}handleUnknownDoor: Door not found with externalId=$serialNumber")
        } else {
            logger.info("${logPrefix}handleUnknownDoor: Door not found with externalId=$serialNumber")


            //the door is unknown, so build its device ref from the serial number
            val doorDevRef = EvtDevRef().apply {
                externalId = serialNumber
                devMod = DevMod.DOOR_ZK_OMNI
                devPlatform = DevPlatform.ZK_OMNI
                devType = DevType.DOOR
            }


            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.UNKNOWN_DOOR_REJECTED)
                    .evtDevRef(doorDevRef)
                    .data(serialNumber)
            )
        }
    }

    // ====================================================================
    //region HTTP request handlers  --  INBOUND (ZkOmniDevice -> ZkOmniBackend)
    // ====================================================================

    /**
     * Handles a device command request: resolves the door by its serial number (SN),
     * claims its DoorState for the duration of the request and delegates to doHandleDeviceCmd.
     */
    private fun handleDeviceCmd(ctx: Context) {
        // Receives the device's results for commands it was sent; doHandleDeviceCmd advances the
        // sync state for each accepted command.
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handleDeviceCmd"

        try {
            var logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?
            if (door != null) {
                logPrefix = DriverBase.logPrefix(door)
            }

            val doorRef = door?.let { EvtDevRef(it) }
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(logPrefix + "handleDeviceCmd: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handleDeviceCmd: Unable to claim DoorState for $doorRef")
                }
            }
            claimedDoorRef = doorRef

            if (door == null) {
                logger.info(logPrefix + "handleDeviceCmd: Door not found with externalId=$serialNumber")
                // Same unknown-door handling as the other handlers: at most one event per serial
                // number, then 400 and a commit.
                handleUnknownDoor(serialNumber, session!!, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handleDeviceCmd: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val stateLogPrefix = doorState.logPrefix
            // The DoorState is written back after the results are processed, so removals from
            // syncUpdateSpecsByCommandId and changed rejection counters persist.
            doHandleDeviceCmd(ctx, session!!, door, doorState, stateLogPrefix)
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }

    /**
     * Handles a device query-data post: resolves the door by its serial number (SN),
     * claims its DoorState for the duration of the request and delegates to doHandlePostQueryData.
     */
    private fun handlePostQueryData(ctx: Context) {
        // Receives device replies to queries; logPrefix stays empty here, so only the DoorState
        // path below logs with a door prefix.
        val serialNumber = ctx.queryParam("SN")
        if (serialNumber.isNullOrBlank()) {
            ctx.status(400).result("registry=error\nError=Missing required parameters")
            return
        }

        val session = dbFacade.openSession()
        var claimedDoorRef: EvtDevRef? = null
        val operation = "handlePostQueryData"

        try {
            val logPrefix = ""
            val door = DbFacade.findDevByExternalId(session, serialNumber, DevPlatform.ZK_OMNI, DevType.DOOR) as Door?

            val doorRef = door?.let { EvtDevRef(it) }
            if (doorRef != null) {
                if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                    logger.warn(DriverBase.logPrefix(door) + "handlePostQueryData: Unable to claim DoorState for $doorRef")
                    throw ServiceUnavailableException("handlePostQueryData: Unable to claim DoorState for $doorRef")
                }
            }
            claimedDoorRef = doorRef

            if (door == null) {
                logger.info(logPrefix + "handlePostQueryData: Door not found with externalId=$serialNumber")
                handleUnknownDoor(serialNumber, session!!, logPrefix)
                ctx.status(400).result("registry=error\nError=Device not found")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val doorState = findDoorStateByUnid(door.unid)
            if (doorState == null) {
                logger.warn(logPrefix + "handlePostQueryData: DoorState not found for $doorRef with externalId=$serialNumber")
                ctx.status(503).result("registry=error\nError=Device not available")
                DbFacade.flushAndCommitIfTransactionActive(session)
                return
            }

            val stateLogPrefix = doorState.logPrefix
            // doHandlePostQueryData either reconciles the user table or applies option values;
            // both may queue commands on the DoorState written back next.
            doHandlePostQueryData(ctx, session!!, door, doorState, stateLogPrefix)
            doorStatesBackingStore.update(doorState)
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            if (claimedDoorRef != null) {
                driverManagedStateDistributor.release(claimedDoorRef, operation)
            }

            dbFacade.closeSession(session)
        }
    }

    // ====================================================================
    //endregion  --  HTTP request handlers
    // ====================================================================

    // ====================================================================
    //region Registry handlers
    // ====================================================================

    /**
     * Handles a device registry post: records the reported firmware version, ensures a registry code,
     * marks the door as registered (requesting a user reconcile on first registration), resets the
     * per-connection state and responds with the registry code.
     */
    private fun doHandlePostRegistry(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String,
        firmwareVersion: String?,
    ) {
        // Runs first, so a model mismatch is reported even if a later step fails.
        warnIfDeviceModelMismatchesDevMod(session, door, doorState, logPrefix, deviceName)

        doorState.firmwareVersion = firmwareVersion
        // The reported FirmVer is stored as the door's SOFTWARE_VERSION; a missing value passes
        // null.
        dbFacade.changeDevAspectState(
            doorState.logPrefix,
            session,
            doorState.doorRef.unid,
            DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion),
        )

        // Generated once per DoorState and reused; since it is derived only from the serial
        // number, regenerating gives the same value.
        if (doorState.registryCode == null) {
            doorState.registryCode = generateRegistryCode(door)
        }
        val registryCode = doorState.registryCode!!

        // Not yet registered: users need to be reconciled with the device
        if (doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(session, SyncObjType.DEV, door.unid) == null) {
            // No DEV element means the device has not registered with this tracker, so the next
            // poll also queues a user-table query to reconcile device users. The element written
            // right after, tagged "registered", is what doHandleInitializationRequest checks.
            doorState.userReconcilePending = true
        }
        doorState.syncStateTracker.execute(
            session,
            SyncUpdateSpec.buildUpdate(SyncObjType.DEV, door.unid, null, 0, "registered", null),
        )

        // Re-registration restarts per-connection state: the applied static state is forgotten, a
        // door mode waiting for confirmation is dropped and GET OPTIONS is queued; the poll order
        // sends it before any pending SET OPTIONS.
        doorState.staticState.reset()
        doorState.doorModeConfirmation.clear()
        doorState.pendingGetOptionsCommand = initialGetOptionsCommand()

        val responseBody = "RegistryCode=$registryCode"
        logger.info(logPrefix + "doHandlePostRegistry: responding wtih " + responseBody)
        ctx.status(200).result(responseBody).contentType("text/plain")
    }

    /**
     * Records the outcome of an UPGRADE command reported by the device as an event
     * and clears the last issued upgrade command.
     */
    private fun handleUpgradeResult(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        parsed: DeviceCmd,
    ) {
        // Matches the device's result to the last UPGRADE sent. A mismatched or missing command id
        // is only logged; an event is saved either way.
        val issued = doorState.lastIssuedUpgradeCommand
        val versionNumber = doorState.lastIssuedUpgradeVersionNumber

        if (issued == null || issued.commandId != parsed.commandId) {
            logger.warn(
                logPrefix + "handleUpgradeResult: device reported UPGRADE result for commandId=" + parsed.commandId +
                    " but lastIssuedUpgradeCommand=" + issued?.commandId + "; emitting bare-bones event"
            )
        }

        // Return 0 saves SOFTWARE_UPDATE with the version number, or "unknown-version" when none
        // was kept; any other value saves an EXTERNAL event naming the return value.
        if (parsed.returnValue == 0) {
            val data = versionNumber ?: "unknown-version"
            logger.info(
                logPrefix + "handleUpgradeResult: UPGRADE succeeded on " + DoorRef(door) +
                    " (commandId=" + parsed.commandId + ", version=" + data + ")"
            )
            dbFacade.saveEvt(logPrefix, session, EvtBuilder(EvtCode.SOFTWARE_UPDATE).dev(door).data(data))
        } else {
            logger.warn(
                logPrefix + "handleUpgradeResult: UPGRADE failed on " + DoorRef(door) +
                    " with Return=" + parsed.returnValue + " (commandId=" + parsed.commandId +
                    "); operator may need to retry"
            )
            dbFacade.saveEvt(
                logPrefix,
                session,
                EvtBuilder(EvtCode.EXTERNAL).dev(door)
                    .data("Omni firmware upgrade failed: device returned ${parsed.returnValue} for version ${versionNumber ?: "unknown"}"),
            )
        }

        // Clearing both fields ends firmware downloads for that bundle through handleGetFile.
        doorState.lastIssuedUpgradeCommand = null
        doorState.lastIssuedUpgradeVersionNumber = null
    }

    /**
     * Checks the device-reported ~DeviceName on every /iclock/registry and
     * warns (once per device-reported name, via DoorState) if it does not
     * match the DevMod currently pinned to the door.
     *
     * A log line and an EVT are emitted only on the first mismatched reading
     * after the reported name changes; repeated registries with the same name
     * are not reported again.
     */
    private fun warnIfDeviceModelMismatchesDevMod(
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String,
        deviceName: String,
    ) {
        // Only meaningful when the pinned model has a known Omni device name; otherwise skip.
        val expected = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.devMod) ?: return
        // Returns early when the pinned model has no known device name, when the name matches, or
        // when this exact name was already warned about; a different wrong name warns again.
        if (ZkOmniSoftwareUpdateFilenameParser.deviceNameMatchesDevMod(deviceName, door.devMod)) return
        if (doorState.lastWarnedDeviceModelMismatch == deviceName) return

        logger.warn(
            "${logPrefix}warnIfDeviceModelMismatchesDevMod: " +
                "device reports ~DeviceName='$deviceName' but the door's DevMod is " +
                "${door.devMod} (expected '$expected'). Firmware updates and " +
                "model-specific behavior may be incorrect until the operator " +
                "pins the door to the correct child DevMod."
        )
        dbFacade.saveEvt(
            logPrefix,
            session,
            EvtBuilder(EvtCode.EXTERNAL)
                .evtDevRef(EvtDevRef(door))
                .data("Omni model mismatch: device reports '$deviceName', door is configured as ${door.devMod}"),
        )
        // Kept on the DoorState, so the same wrong name does not produce a new event on every
        // registry.
        doorState.lastWarnedDeviceModelMismatch = deviceName
    }

    // ====================================================================
    //endregion  --  Registry handlers
    // ====================================================================

    // ====================================================================
    //region Initialization handlers
    // ====================================================================

    /**
     * Handles device initialization requests.
     *
     * A registered device gets an initialization response containing its registry code,
     * the server version and name, transfer settings and a fresh session id; a device
     * that is not registered gets "OK".
     */
    private fun doHandleInitializationRequest(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, serialNumber: String) {
        // A door counts as registered when its tracker holds a DEV element, which
        // doHandlePostRegistry writes.
        logger.info(logPrefix + "doHandleInitializationRequest")

        val isRegistered = (
            doorState!=null && door!=null &&
            doorState.syncStateTracker.getSyncStateElement_MatchingObjUnid(
                session, SyncObjType.DEV, door.unid
            ) != null
        )

        logger.info(logPrefix + "doHandleInitializationRequest: isRegistered=$isRegistered")
        if (isRegistered) {
            // A registered door whose DoorState has no code, for example one rebuilt since
            // registration, gets it regenerated with the same value for the same serial number.
            if (doorState!!.registryCode==null) {
                doorState.registryCode = generateRegistryCode(door!!)
            }
            val registryCode                = doorState.registryCode!!

            // Generate a new session id for this connection
            doorState.sessionId = generateSessionId(doorState)
            // A session id is set on every initialization; generateSessionId derives it from the
            // serial number, so it is the same for every session of one door.
            val sessionId                   = doorState.sessionId!!

            // Populate INI response
            val version = SoftwareVersion.VERSION
            val serverName = getServerName()

            // The arguments are positional in InitializeResponse's constructor order; apart from
            // the first three they are the same literals passed to ClientConfiguration in
            // doHandlePush, so a change to one usually belongs in both.
            val initializeResponse          =
                InitializeResponse(
                    "ok", registryCode, version, serverName, "3.1.2",
                    30, 30,
                    "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00", 2,
                    "User Transaction", 1,
                    sessionId,
                    10
                )

            // Initialization counts as contact: lastPing is set and the door is reported online in
            // this session.
            reportOnline(doorState, session)

            val payloadString = propertiesSerializer.serialize(initializeResponse)
            logger.info(logPrefix + "doHandleInitializationRequest: " + payloadString)
            ctx.status(200).result(payloadString)
        } else {
            // Not registered: respond with "OK"
            val payloadString = "OK"
            logger.info(logPrefix + "doHandleInitializationRequest: " + payloadString)
            ctx.status(200).result(payloadString)
        }
    }

    /**
     * Handles PUSH requests.
     *
     * Generates a new session id and returns the client configuration
     * (server version and name, transfer settings, session id).
     */
    private fun doHandlePush(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Answers the push handshake like initialization, but without a registry code and without
        // checking whether the door registered.
        logger.info(logPrefix + "doHandlePush")

        // Generate a new session id for this connection
        doorState.sessionId = generateSessionId(doorState)
        val sessionId                   = doorState.sessionId!!

        // Populate INI response
        val version = SoftwareVersion.VERSION
        val serverName = getServerName()

        val clientConfig                =
            ClientConfiguration(
                version, serverName,
                30, 30,
                "00:00;03:00;06:00;09:00;12:00;15:00;18:00;21:00", 2,
                "User Transaction", 1,
                sessionId,
                10
            )

        reportOnline(doorState, session)

        val payloadString = propertiesSerializer.serialize(clientConfig)
        logger.info(logPrefix + "doHandlePush: " + payloadString)

        ctx.status(200).result(payloadString)
    }

    // ====================================================================
    //endregion  --  Initialization handlers
    // ====================================================================


    // ====================================================================
    //region GetTable handlers
    // ====================================================================

    /**
     * Handles GetTableRequest for data download
     */
    private fun doHandleGetTableRequest(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, table: String, dataTableName: String?) {
        // Only the "tabledata" download is routed; any other table gets an empty 200.
        logger.info(logPrefix + "doHandleGetTableRequest: table=" + table + " dataTableName=" + dataTableName)
        when (table) {
            "tabledata" ->  doHandleGetTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
            else ->           {
                                logger.warn(logPrefix + "doHandleGetTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200")
                                ctx.status(200)
                            }
        }
    }

    /**
     * Handles PostTableRequest (data uploaded by the device), dispatching on the table name.
     * Unknown tables are ignored and answered with 200 and "OK".
     */
    private fun doHandlePostTableRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, table: String, dataTableName: String?) {
        // Routes uploads by table name. OPERLOG and ATTLOG belong to the attendance mode, so they
        // are reported as an unsupported mode, once per serial number, and then only logged and
        // acknowledged.
        logger.info(logPrefix + "doHandlePostTableRequest: table=" + table + " dataTableName=" + dataTableName)
        when (table) {
            "tabledata" -> {
                // A tabledata upload without tablename cannot be routed and is acknowledged with
                // an empty 200.
                if (dataTableName == null) {
                    logger.warn(logPrefix + "doHandlePostTableRequest: Missing dataTableName, ignoring and responding with 200")
                    ctx.status(200)
                    return
                }
                doHandlePostTableRequest_TableData(ctx, session, door, doorState, logPrefix, dataTableName)
                return
            }
            "options" -> {
                doHandlePostTableRequest_Options(ctx, session, door, doorState, logPrefix)
                return
            }
            "OPERLOG" -> {
                reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", "att", ctx.queryParam("pushver"), "doHandlePostTableRequest")
                doHandlePostTableRequest_OperLog(ctx, session, door, doorState, logPrefix)
                return
            }
            "rtlog" -> {
                doHandlePostTableRequest_RealTimeLog(ctx, session, door, doorState, logPrefix)
                return
            }
            "rtstate" -> {
                doHandlePostTableRequest_RealTimeState(ctx, session, door, doorState, logPrefix)
                return
            }
            "ATTLOG" -> {
                reportUnsupportedProtocolMode(session, door, logPrefix, door.externalId ?: "", "att", ctx.queryParam("pushver"), "doHandlePostTableRequest")
                doHandlePostTableRequest_AttLog(ctx, session, door, doorState, logPrefix)
                return
            }
        }
        logger.warn(logPrefix + "doHandlePostTableRequest: Unknown/unsupported table=" + table + ", ignoring and responding with 200 and OK")
        ctx.status(200).result("OK")
    }

    // Answers with 200 and no body.
    private fun doHandleGetTableRequest_TableData(ctx: Context, session: Session, door: Door?, doorState: DoorState?, logPrefix: String, dataTableName: String?) {
        // TODO: implement user data table download
        logger.info(logPrefix + "doHandleGetTableRequest_TableData: dataTableName=" + dataTableName + " - TODO")
        ctx.status(200)
    }

    // ====================================================================
    //endregion  --  GetTable handlers
    // ====================================================================

    private fun doHandlePostTableRequest_RealTimeLog(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        // Turns one real-time log record into events. Parsing happens before the DoorState and
        // Door checks, so a malformed body gets 400 whatever the door. The Door is loaded again
        // from the session by the DoorState's unid rather than taken from the parameter.
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog")

        val body = ctx.body()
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
            // The event was registered by doHandleGetRequest through expectedDeviceEvents.expect
            // when it sent a command; consuming it here keeps a driver-sent command from being
            // saved as a device-originated event.
            logger.info("${logPrefix}doHandlePostTableRequest_RealTimeLog: event ${rtLog.event} is the device's record of a command this driver sent; not saved")
            ctx.status(200).result("OK")
            return
        }

        // A REMOTE_UNLOCK while the lockdown was cancelled elsewhere: queue GET OPTIONS
        // to reconcile the door's static state.
        if (rtLog.event == EventCode.REMOTE_UNLOCK.code &&
            doorState.staticState.lockdownCancelledElsewhere())
        {
            // When a remote unlock arrives while the static state reports its lockdown as
            // cancelled elsewhere, GET OPTIONS is queued, and doHandleGetOptionsResult then
            // rebuilds the CONTROL DEVICE commands from the door's effective mode.
            logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeLog: the lockdown was cancelled outside Z9; queuing GET OPTIONS to reconcile the door's static state")
            doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
        }

        // Conversion failures of every kind produce no events; the record is still answered OK.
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
            // Events filtered by the door's configuration are dropped, and saveEvtIfNotDuplicate
            // returns null for a duplicate, which is then not logged.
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


    // Turns a real-time state record into door aspect states. The body is split into lines for
    // logging; the alarm field must decode to at least 8 bytes and only its first byte is mapped,
    // while the sensor and relay fields contribute bit 0 of their first byte. A field that does
    // not decode is logged and left out instead of failing the request.
    private fun doHandlePostTableRequest_RealTimeState(ctx: Context, session: Session, door: Door, doorState: DoorState?, logPrefix: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState")
        val body = ctx.body()
        val lines = body.split(Regex("\r?\n")).apply {
            this.forEach { line ->
                logger.info(" $line")
            }
        }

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
            val alarmBytes = try { Bytes.fromHexString(alarm) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid alarm: $alarm")
                null }
            // Alarm data shorter than 8 bytes is treated like unparseable data: no alarm deltas
            // are written at all.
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
                // First alarm byte: bit 0 forced, 4 held, 1 tamper, 5 off primary power, 6 battery
                // fail, 7 secondary tamper, 2 and 3 duress. Example: byte 0x11 sets bits 0 and 4,
                // giving DOOR_FORCED and DOOR_HELD ACTIVE with every other aspect normal; 0x0C
                // gives EXTERNAL_0 "Duress PIN | Fingerprint".
                val bit00 = (alarmByte0.toInt() and 0x01) != 0
                val bit01 = (alarmByte0.toInt() and 0x02) != 0
                val bit02 = (alarmByte0.toInt() and 0x04) != 0
                val bit03 = (alarmByte0.toInt() and 0x08) != 0
                val bit04 = (alarmByte0.toInt() and 0x10) != 0
                val bit05 = (alarmByte0.toInt() and 0x20) != 0
                val bit06 = (alarmByte0.toInt() and 0x40) != 0
                val bit07 = (alarmByte0.toInt() and 0x80) != 0

                // All seven deltas are written in one call every time, so an alarm that clears on
                // the device clears the matching aspect.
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

            val sensorByte0 = try { Bytes.fromHexString(realTimeState.sensor).getOrNull(0) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid sensor: ${realTimeState.sensor}")
                null }
            val relayByte0 = try { Bytes.fromHexString(realTimeState.relay).getOrNull(0) } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_RealTimeState: Invalid relay: ${realTimeState.relay}")
                null }
            // Each of doorOpen and lockReleased is written only when its field decoded; e.g.
            // sensor "01" with a bad relay writes DOOR_OPEN ACTIVE and leaves DOOR_UNLOCKED as it
            // was.
            if (sensorByte0 != null || relayByte0 != null)
            {
                val doorOpen = sensorByte0?.let { (it.toInt() and 0x01) != 0 }
                val lockReleased = relayByte0?.let { (it.toInt() and 0x01) != 0 }
                logger.info("${logPrefix}doHandlePostTableRequest_RealTimeState: sensor=${realTimeState.sensor} -> doorOpen=$doorOpen, relay=${realTimeState.relay} -> lockReleased=$lockReleased")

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


    // Attendance operation logs are only logged and acknowledged with OK; nothing is stored.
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


    // Attendance logs are only logged and acknowledged with OK; nothing is stored.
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


    // Routes device table uploads to the three bio handlers; any other table is logged line by
    // line and acknowledged with OK.
    private fun doHandlePostTableRequest_TableData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String, dataTableName: String)
    {
        logger.info("${logPrefix}doHandlePostTableRequest_TableData dataTableName=$dataTableName")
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


    // Resolves the Cred a device pin refers to. In multi-card mode the pin is a CredHolder unid:
    // the holder must be in the door's account when the door has one, and its lowest-unid Cred in
    // that account is returned, so the same holder always resolves to the same Cred. A holder with
    // no Creds resolves only when bio formats are passed, through findOrCreateBioCred. Otherwise
    // the pin is a Cred unid with the same account check. Null means the record is skipped.
    private fun lookupCredForBioPin(session: Session, pin: Int, doorState: DoorState, logPrefix: String, handlerName: String, credlessHolderBioFormats: Pair<BioFormat, BioFormat?>? = null): Cred?
    {
        if (MULTI_CARD_USER_MODE_ENABLED)
        {
            val credHolder = session.get(CredHolder::class.java, pin)
            if (credHolder == null)
            {
                logger.warn("${logPrefix}$handlerName: no CredHolder found for pin=$pin (multi-card mode), skipping")
                return null
            }

            if (doorState.accountRef != null && credHolder.account?.unid != doorState.accountRef!!.unid)
            {
                logger.warn("${logPrefix}$handlerName: CredHolder ${credHolder.unid} account mismatch, skipping")
                return null
            }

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

            // Reached when the holder has Creds but none in the door's account, or has none and no
            // bio formats were given; the record is then skipped.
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

    /**
     * Pick the template and photo bio formats for a face or palm credless holder.
     * Returns null for any other (or no) technology.
     */
    private fun credlessHolderBioFormats(technology: BioTechnology?): Pair<BioFormat, BioFormat>? =
        when (technology) {
            // Face and palm are the only technologies for which a credless holder gets a bio Cred;
            // the second element is the photo format used if the CredTemplate has to be created.
            BioTechnology.FACE -> BioFormat.FACE_ZK_ACCESS to BioFormat.FACE_JPEG
            BioTechnology.PALM -> BioFormat.PALM_ZK_ACCESS to BioFormat.PALM_JPEG
            else               -> null
        }

    /** Same as above, but keyed off an already-resolved bio sample format. */
    private fun credlessHolderBioFormats(format: BioFormat?): Pair<BioFormat, BioFormat>? =
        when (format) {
            // Maps a template format back to its technology so both overloads share one table; any
            // other format, including null, gives null.
            BioFormat.FACE_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.FACE)
            BioFormat.PALM_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.PALM)
            else                     -> null
        }

    /**
     * Find OR create the bio [Cred] whose CredTemplate is tagged `BIO_<templateFormat>`
     * for [credHolder].
     *
     * A newly created bio Cred gets a copy of every CredPrivBinding of [sourceCardCred],
     * so it grants the same access as the card Cred.
     *
     * @param sourceCardCred the [Cred] to copy privbindings and the Account from, or null;
     *        if it has no Account, the [credHolder]'s Account is used.
     * @param templateFormat the bio template format whose `BIO_<format>` CredTemplate tag we want.
     * @param photoFormat the companion photo format used if we lazy-seed the CredTemplate.
     * @param logPrefix prefix for log lines.
     */
    private fun findOrCreateBioCred(
        session: Session,
        credHolder: CredHolder,
        sourceCardCred: Cred?,
        templateFormat: BioFormat,
        photoFormat: BioFormat?,
        logPrefix: String
    ): Cred {
        // The tag is "BIO_" followed by the format's string form, and both the existing-Cred check
        // and the CredTemplate lookup below use this same tag.
        val templateTag = "BIO_$templateFormat"

        // Check if already exists (idempotency)
        val existingBioCred = credHolder.creds.firstOrNull { cred ->
            cred.credTemplate?.tag == templateTag
        }
        // An existing Cred with that template is returned unchanged, so repeated uploads for one
        // holder reuse one bio Cred and privbindings are copied only when it is created.
        if (existingBioCred != null) {
            return existingBioCred
        }

        // Resolve the Account to inherit: the source card Cred's, else the CredHolder's.
        val account: Account? = sourceCardCred?.account
            ?: credHolder.account

        // Lazy-seed: find the CredTemplate for `BIO_<templateFormat>`, or create it via the
        // CommonCredTemplates factory. Scoped to the resolved Account when there is one.
        var credTemplate = if (account != null) {
            // The lookup is scoped to the resolved account when there is one, otherwise it
            // searches by tag alone.
            DbFacade.findByTagAndAccount(session, CredTemplate::class.java, templateTag, account.unid) as CredTemplate?
        } else {
            DbFacade.findByTag(session, CredTemplate::class.java, templateTag) as CredTemplate?
        }
        if (credTemplate == null) {
            logger.info(
                "${logPrefix}findOrCreateBioCred: creating $templateTag CredTemplate for " +
                "account=${account?.unid} (lazy-seed)"
            )
            // A created template is flushed at once, so a later call in the same session finds it
            // by tag instead of creating a second one.
            credTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            credTemplate.account = account
            session.save(credTemplate)
            session.flush()
        }

        logger.info(
            "${logPrefix}findOrCreateBioCred: creating new bio Cred for " +
            "credHolder=${credHolder.unid} template=$templateTag"
        )

        // The bio Cred is enabled and named automatically; no card data is set on it.
        val bioCred = Cred().apply {
            this.credHolder = credHolder
            this.account = account
            this.credTemplate = credTemplate
            this.enabled = true
            this.autoSetName = true
        }

        // COPY the privbindings from the source card Cred so access is authorized the same way
        // the card Cred would authorize it.
        if (sourceCardCred != null) {
            // The new bindings keep the effective and expires values of the card's bindings, so
            // the bio Cred's access window matches the card Cred's at creation time; later changes
            // to the card's bindings are not copied.
            for (cardBinding in sourceCardCred.privBindings) {
                val bioBinding = CredPrivBinding().apply {
                    this.cred = bioCred
                    this.priv = cardBinding.priv
                    this.effective = cardBinding.effective
                    this.expires = cardBinding.expires
                }
                bioCred.privBindings.add(bioBinding)
            }
            logger.info(
                "${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings " +
                "from source card Cred ${sourceCardCred.unid}"
            )
        }

        // Added to the holder's collection before saving, so the next findOrCreateBioCred in this
        // session sees it through credHolder.creds.
        credHolder.creds.add(bioCred)
        session.save(bioCred)
        session.flush()
        return bioCred
    }

    /**
     * Parses the posted `templatev10` records and creates / updates the matching fingerprint
     * BioSamples (BioFormat.FINGERPRINT_ZK_ACCESS), answering with the processed count.
     */
    private fun doHandlePostTableRequest_TemplateV10(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        // Stores device-enrolled fingerprint templates. Each non-blank line is one record; a
        // failing record is logged and skipped without stopping the rest, and the reply
        // "templatev10=N" counts only stored records. Example: three lines where one has no pin
        // reply "templatev10=2".
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")
        // Opened here because records are saved and flushed one at a time inside the loop.
        DbFacade.beginTransactionIfNotActive(session)

        val data = ctx.body()
        // Split on CRLF or LF and drop blank lines.
        val lines = data.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0
        // The prefix test is case-insensitive, so "TEMPLATEV10 <record>" and
        // "templatev10<TAB><record>" both leave just the record.
        for(line in lines) {
            // Strip an optional `templatev10` prefix from the record
            val recordLine = if (line.startsWith("templatev10 ", ignoreCase = true)) {
                line.substring("templatev10 ".length)
            } else if (line.startsWith("templatev10\t", ignoreCase = true)) {
                line.substring("templatev10\t".length)
            } else {
                line  // assume it's already just the data part
            }

            try {
                val template = recordDeserializer.deserialize(recordLine, TemplateV10::class)
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${template.pin} fingerId=${template.fingerId} size=${template.size}")

                if (template.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                if (template.template == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // Resolve the Cred for the template's PIN; records without one are skipped.
                val cred = lookupCredForBioPin(
                    session, template.pin!!, doorState, logPrefix,
                    "doHandlePostTableRequest_TemplateV10",
                    /* credlessHolderBioFormats = */ BioFormat.FINGERPRINT_ZK_ACCESS to null
                )
                    ?: continue

                // The Cred was resolved just above with FINGERPRINT_ZK_ACCESS and no photo format,
                // which lets a credless holder get a fingerprint bio Cred; a template without a
                // finger id cannot be placed and is skipped.
                val fingerId = template.actualFingerId
                if (fingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                // A finger id without an aspect mapping cannot be told apart on the server, so the
                // record is skipped.
                val aspect = BioAspectMapping.fingerIdToAspect(fingerId)
                if (aspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=$fingerId, skipping")
                    continue
                }

                // Find or create BioSample for this cred + aspect + format
                val existingBioSample = cred.bioSamples.find {
                    it.aspect == aspect && it.format == BioFormat.FINGERPRINT_ZK_ACCESS
                }

                // One sample per cred, aspect and format: a re-enrolled finger overwrites the
                // earlier template instead of adding a second sample.
                val bioSample: BioSample
                val isNewBioSample: Boolean

                if (existingBioSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingBioSample.unid} for cred=${cred.unid} aspect=$aspect")
                    bioSample = existingBioSample
                    isNewBioSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=$aspect")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewBioSample = true
                }

                // BioSample.num is always 0 here.
                bioSample.num = 0
                // valid 0 disables the sample and any other value enables it; enrolment time and
                // source are reset on every upload, including updates.
                bioSample.enabled = template.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = aspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                bioSample.duress = template.isDuress
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // Persist the BioSample first (without data) if it's new
                if (isNewBioSample) {
                    // Only a new sample is added and saved here; an existing one is already
                    // attached to the cred.
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Reuse the existing BioSampleData or create one, then store the template bytes
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = template.template  // base64!
                // bytesLen is the decoded length, so a template of 1024 Base64 characters without
                // padding records 768.
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark the BioSampleData as synced under its remote tag
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // Records the element as already synced under the tag the push path computes
                // through buildBioSampleDataRemoteTag, so the tracker's record matches what the
                // device holds. With no device pin or no finger id mapping the tag is null and no
                // sync state is written.
                if (remoteTag != null) {
                    val updateSpec = SyncUpdateSpec.buildUpdate(bioSampleData, remoteTag, null)
                    doorState.syncStateTracker.execute(session, updateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $e", e)
                // Continue with next template
            }
        }

        // The device receives the count of stored records, not of lines received.
        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        ctx.status(200).result(result)
    }

    // Handles inbound biophoto table posts: maps each biophoto record to a biometric technology,
    // finds the credential, and creates or updates the matching BioSample and its data.
    private fun doHandlePostTableRequest_BioPhoto(ctx: Context, session: Session, dev: Door, devState: DoorState, logPrefix: String) {
        // Stores device-enrolled biophotos with the same per-line handling, skipping and counting
        // as the template handler, replying "biophoto=N".
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")
        DbFacade.beginTransactionIfNotActive(session)

        val body = ctx.body()
        val lines = body.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0
        for (line in lines) {
            // Strip "biophoto " prefix if present
            val recordData = when {
                line.startsWith("biophoto ", ignoreCase = true) -> line.substring("biophoto ".length)
                line.startsWith("biophoto\t", ignoreCase = true) -> line.substring("biophoto\t".length)
                else -> line
            }
            try {
                val biophoto = recordDeserializer.deserialize(recordData, BioPhoto::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${biophoto.pin} type=${biophoto.type} size=${biophoto.size}")

                if (biophoto.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
                    continue
                }
                if (biophoto.content == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
                    continue
                }

                // Map ZKTeco biophoto type to Z9 BioTechnology/BioFormat
                val bioTech: BioTechnology
                val bioFormat: BioFormat
                val bioAspect: BioAspect
                // Types 0 and 9 both map to face JPEG, and 6, 8 and 10 all map to PALM_JPEG with
                // PALM_RIGHT, so a cred keeps at most one sample for each of those groups and a
                // later upload replaces the earlier one.
                when (biophoto.type) {
                    9, 0 -> { bioTech = BioTechnology.FACE; bioFormat = BioFormat.FACE_JPEG; bioAspect = BioAspect.FACE_PRIMARY }
                    2 -> { bioTech = BioTechnology.FACE_NEAR_INFRARED; bioFormat = BioFormat.FACE_ZK_ACCESS_NIR; bioAspect = BioAspect.FACE_PRIMARY }
                    3 -> { bioTech = BioTechnology.VOICE; bioFormat = BioFormat.VOICE_ZK_ACCESS; bioAspect = BioAspect.VOICE_PRIMARY }
                    4 -> { bioTech = BioTechnology.IRIS; bioFormat = BioFormat.IRIS_ZK_ACCESS; bioAspect = BioAspect.IRIS_RIGHT }
                    5 -> { bioTech = BioTechnology.RETINA; bioFormat = BioFormat.RETINA_ZK_ACCESS; bioAspect = BioAspect.RETINA_RIGHT }
                    6 -> { bioTech = BioTechnology.PALM_PRINT; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    8 -> { bioTech = BioTechnology.PALM_VEIN; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    10 -> { bioTech = BioTechnology.PALM; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    7 -> { bioTech = BioTechnology.FINGER_VEIN; bioFormat = BioFormat.FINGER_VEIN_ZK_ACCESS; bioAspect = BioAspect.FINGER_VEIN_INDEX_RIGHT }
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${biophoto.type}, skipping")
                        continue
                    }
                }

                // Optional VL routing mode: skip face/palm image-path writes.
                if ((bioTech == BioTechnology.FACE || bioTech == BioTechnology.PALM) &&
                    VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY
                ) {
                    // Under BIODATA_ONLY face and palm biophotos are counted as processed without
                    // being stored; the default BIOPHOTO_ONLY stores them.
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL $bioTech biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
                    processedCount++
                    continue
                }

                // Look up the credential associated with this PIN
                val pin = biophoto.pin!!

                // Credless-holder formats exist only for FACE and PALM, so a holder with no creds
                // gets a bio Cred only for those technologies and other records for it are
                // skipped.
                val targetCred: Cred = lookupCredForBioPin(session, pin, devState, logPrefix, "doHandlePostTableRequest_BioPhoto", credlessHolderBioFormats(bioTech)) ?: continue

                // Multi-card mode: attach face/palm biophotos to a dedicated bio Cred of the
                // holder, falling back to the looked-up Cred.
                val cred: Cred = when (bioTech) {
                    // In multi-card mode face and palm photos go on the holder's bio Cred for the
                    // matching template format, created with the looked-up Cred's privbindings if
                    // missing; other technologies stay on the looked-up Cred.
                    BioTechnology.FACE -> if (MULTI_CARD_USER_MODE_ENABLED) {
                        val holder = targetCred.credHolder
                        if (holder != null) findOrCreateBioCred(session, holder, targetCred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix) ?: targetCred
                        else targetCred
                    } else {
                        targetCred
                    }
                    BioTechnology.PALM -> if (MULTI_CARD_USER_MODE_ENABLED) {
                        val holder = targetCred.credHolder
                        if (holder != null) findOrCreateBioCred(session, holder, targetCred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix) ?: targetCred
                        else targetCred
                    } else {
                        targetCred
                    }
                    else -> targetCred
                }

                // Check if a BioSample already exists for this credential with same aspect+format
                val existingSample = cred.bioSamples.firstOrNull {
                    it.aspect == bioAspect && it.format == bioFormat
                }

                val bioSample: BioSample
                val isNewSample: Boolean
                if (existingSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${existingSample.unid} for cred=${cred.unid}")
                    bioSample = existingSample
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${cred.unid}")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewSample = true
                }
                // num is the record's index, defaulting to 0; enabled is forced true and duress
                // false whatever the record says.
                bioSample.num = biophoto.index ?: 0
                bioSample.enabled = true
                bioSample.technology = bioTech
                bioSample.aspect = bioAspect
                bioSample.format = bioFormat
                bioSample.duress = false
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${dev.name ?: dev.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED

                if (isNewSample) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Reuse the sample's existing data or create new data for it.
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                // bytesLen is the decoded length of the Base64 content.
                bioSampleData.bytesBase64 = biophoto.content
                val decoded = bioSampleData.bytes
                bioSampleData.bytesLen = decoded?.size
                bioSampleData.account = cred.account

                // Wire up the data relationship before save.
                bioSample.data = bioSampleData

                // saveOrUpdate handles both new and existing samples.
                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark the BioSampleData as already synced with its remote tag.
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // Marked synced under the same tag the push path would compute, as for templates;
                // a null tag writes no sync state.
                if (remoteTag != null) {
                    val syncSpec = SyncUpdateSpec.buildUpdate(bioSampleData, remoteTag, null)
                    devState.syncStateTracker.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
            }
        }

        val result = "biophoto=${processedCount}"
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: $result")
        ctx.status(200).result(result)
    }

    // Sets only lastPing; the database comm state follows when reportOnline or the periodic
    // runnable next calls updateDoorDevState.
    private fun doHandleGetPing(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing")
        }

        doorState.lastPing = System.currentTimeMillis()

        val result = "OK"
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing: $result")
        }
        ctx.status(200).result(result)
    }

    // Receives an options upload. The form data is parsed only as a check: a parse failure answers
    // 400, otherwise "OK", and no value is applied.
    private fun doHandlePostTableRequest_Options(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_Options")

        val rawData = ctx.body()
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $rawData")

        val deserializer = CommaSeparatedFormDataDeserializer()
        val formData = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_Options: Unable to deserialize form data: $e", e)
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data")
            return
        }

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_Options: $result")
        ctx.status(200).result(result)
    }

    /**
     * Handles an inbound `biodata` table post.
     *
     * Each non-blank line of the body is one record. For each record that has
     * a pin and template bytes, the Cred for the pin is looked up and the
     * Base64 template is stored as a `BioSample` + `BioSampleData`, tagged
     * FACE_ZK_ACCESS for Type=0 or Type=9 and PALM_ZK_ACCESS for Type=10.
     * Any other type is logged and skipped. In BIOPHOTO_ONLY mode supported
     * records are counted but not stored.
     */
    private fun doHandlePostTableRequest_BioData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        // Stores face and palm templates. Records pass the same pin and data checks as the other
        // bio handlers; under the default BIOPHOTO_ONLY mode every supported record is counted and
        // none is stored. Reply "biodata=N".
        logger.info("${logPrefix}doHandlePostTableRequest_BioData")

        DbFacade.beginTransactionIfNotActive(session)

        val rawData = ctx.body()
        val rawLines = rawData.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processed = 0
        for (rawLine in rawLines) {
            // Strip a leading `biodata ` or `biodata\t` table-name prefix if present.
            val recordText = when {
                rawLine.startsWith("biodata ", ignoreCase = true) -> rawLine.substring("biodata ".length)
                rawLine.startsWith("biodata\t", ignoreCase = true) -> rawLine.substring("biodata\t".length)
                else -> rawLine
            }

            try {
                val bioData = recordDeserializer.deserialize(recordText, BioData::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: parsed ${bioData}")

                val pinRaw = bioData.pin
                if (pinRaw == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no pin, skipping")
                    continue
                }

                val tmpB64 = bioData.tmp
                if (tmpB64 == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
                    continue
                }

                // (BioTechnology, BioFormat, BioAspect) per known Type discriminator.
                // Face: Type=0 or Type=9. Palm: Type=10. Everything else is
                // skipped with a warning.
                val mapping = when (bioData.type) {
                    // Type 10 maps to PALM_ZK_ACCESS and types 9 and 0 to FACE_ZK_ACCESS, so
                    // credlessHolderBioFormats(primaryFormat) below always finds a pair for these
                    // types.
                    10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
                    9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioData: no template BioFormat for biodata type=${bioData.type}, skipping (only PALM/FACE templates supported today)")
                        continue
                    }
                }
                val (apiTech, primaryFormat, primaryAspect) = mapping

                // In biophoto-only mode the template is counted but not stored.
                if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: skipping VL $primaryFormat biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
                    processed++
                    continue
                }

                // Look up the Cred for the pin. In multi-card user mode the
                // template goes onto a per-technology bio Cred of the same
                // holder when one can be found or created; otherwise it stays
                // on the looked-up Cred.
                val resolved = lookupCredForBioPin(session, pinRaw, doorState, logPrefix, "doHandlePostTableRequest_BioData", credlessHolderBioFormats(primaryFormat))
                    ?: continue
                // In multi-card mode the template goes on the holder's bio Cred for primaryFormat;
                // a Cred without a holder keeps it on the looked-up Cred.
                val targetCred: Cred = run {
                    var tgt = resolved
                    if (MULTI_CARD_USER_MODE_ENABLED) {
                        val segments = when (primaryFormat) {
                            BioFormat.FACE_ZK_ACCESS -> resolved.credHolder?.let {
                                findOrCreateBioCred(session, it, resolved, primaryFormat, BioFormat.FACE_JPEG, logPrefix)
                            }
                            BioFormat.PALM_ZK_ACCESS -> resolved.credHolder?.let {
                                findOrCreateBioCred(session, it, resolved, primaryFormat, BioFormat.PALM_JPEG, logPrefix)
                            }
                            else -> null
                        }
                        if (segments != null) {
                            tgt = segments
                        }
                    }
                    tgt
                }

                // Idempotent replay: find the existing BioSample matching the
                // (aspect, format) pair on this Cred, otherwise create one.
                val existing = targetCred.bioSamples.firstOrNull {
                    it.aspect == primaryAspect && it.format == primaryFormat
                }
                val sample: BioSample
                val isNewSample: Boolean
                if (existing != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: updating existing BioSample unid=${existing.unid} for cred=${targetCred.unid} format=$primaryFormat")
                    sample = existing
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: creating new BioSample for cred=${targetCred.unid} format=$primaryFormat")
                    sample = BioSample()
                    sample.cred = targetCred
                    isNewSample = true
                }

                sample.num = bioData.index ?: 0
                // Unlike the other bio handlers, version numbers and duress come from the record;
                // duress counts when it is present and non-zero.
                sample.enabled = bioData.valid != 0
                sample.technology = apiTech
                sample.aspect = primaryAspect
                sample.format = primaryFormat
                sample.setDuress(bioData.duress != null && bioData.duress != 0)
                sample.enrolled = Date()
                sample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                sample.source = BioSampleSource.UNSPECIFIED
                sample.formatVersionMajor = bioData.majorVer
                sample.formatVersionMinor = bioData.minorVer

                if (isNewSample) {
                    targetCred.bioSamples.add(sample)
                    session.save(sample)
                    session.flush()
                }

                val sampleData = sample.data ?: BioSampleData(sample)
                sampleData.setBytesBase64(tmpB64)
                sampleData.bytesLen = sampleData.bytes?.size
                sampleData.account = targetCred.account
                sample.data = sampleData
                session.saveOrUpdate(sample)
                session.flush()
                // Marked synced under the computed tag, as in the other bio handlers; a null tag
                // writes no sync state.
                buildBioSampleDataRemoteTag(sampleData)?.let { remoteTag ->
                    val spec = SyncUpdateSpec.buildUpdate(sampleData, remoteTag, null)
                    doorState.syncStateTracker.execute(session, spec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processed++
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: saved BioSample unid=${sample.unid} for cred=${targetCred.unid}")
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioData: failed to process record: $e", e)
            }
        }

        val result = "biodata=$processed"
        logger.info("${logPrefix}doHandlePostTableRequest_BioData: $result")
        ctx.status(200).result(result)
    }

    // Builds the single reply to a device poll; the first match wins: pending GET OPTIONS, pending
    // SET OPTIONS, the next static-state CONTROL DEVICE, a pending CONTROL DEVICE, a pending
    // UPGRADE, the multi-card batch, the first-card batch, reconcile deletes, then a batch built
    // from the sync state, and "OK" when nothing is left. Every command takes its id from
    // doorState.commandId, so ids on the wire never repeat for this DoorState.
    private fun doHandleGetRequest(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String)
    {
        if (logger.isTraceEnabled)
        {logger.trace(logPrefix + "doHandleGetRequest")}

        // Pending GetOptions takes highest priority
        if (doorState.pendingGetOptionsCommand != null)
        {
            val command = doorState.pendingGetOptionsCommand!!
            doorState.pendingGetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingGetOptionsCommand=" + command)
            // Post-increment: the command gets the current counter and the DoorState keeps the
            // next value; e.g. counter 41 sends id 41 and stores 42.
            command.commandId = doorState.commandId++
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }
        // Pending SetOptions takes priority over all commands below
        val setOptionsCommand = doorState.pendingSetOptionsCommand
        if (setOptionsCommand != null)
        {
            doorState.pendingSetOptionsCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingSetOptionsCommand=" + setOptionsCommand)
            setOptionsCommand.commandId = doorState.commandId++
            if (setOptionsCommand.param.contains("${DoorVerifyType.OPTION}="))
            {
                // Only a SET OPTIONS that changes Door1VerifyType is tied to door mode
                // confirmation; the mode is reported when the ack for this id comes back accepted.
                doorState.doorModeConfirmation.setOptionsSent(setOptionsCommand.commandId)
            }
            val string = setOptionsCommand.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Pending static state commands, one per request, before regular processing.
        val staticStateNext = doorState.staticState.next { doorState.commandId++ }
        // The static state hands out at most one CONTROL DEVICE per poll, its id drawn from
        // doorState.commandId through the lambda; the device event the command is expected to
        // cause is registered before the reply leaves, so its rtlog echo is recognized and not
        // saved as a new event.
        if (staticStateNext != null)
        {
            // Door mode confirmation: register the sent command.
            doorState.doorModeConfirmation.staticStateSent(staticStateNext.commandId, staticStateNext.last)
            // Register the device event this command is expected to trigger, before sending it.
            DoorStaticState.deviceEventFor(staticStateNext.param)?.let { bit ->
                doorState.expectedDeviceEvents.expect(bit, staticStateNext.commandId, System.currentTimeMillis())
            }
            val command = ControlDeviceCommand(staticStateNext.commandId, staticStateNext.param)
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest: static state:\n" + string)
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Pending ControlDevice takes priority over a pending upgrade command.
        if (doorState.pendingControlDeviceCommand != null)
        {
            val command = doorState.pendingControlDeviceCommand!!
            doorState.pendingControlDeviceCommand = null
            logger.info(logPrefix + "doHandleGetRequest: pendingControlDeviceCommand=" + command)
            command.commandId = doorState.commandId++
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // Firmware upgrade command is sent before the card and sync commands.
        if (doorState.pendingUpgradeCommand != null)
        {
            val command = doorState.pendingUpgradeCommand!!
            doorState.pendingUpgradeCommand = null
            // The upgrade is remembered as soon as it is sent, so handleGetFile accepts the
            // download and handleUpgradeResult can match the result by command id.
            command.commandId = doorState.commandId++
            // Remember the sent upgrade command
            doorState.lastIssuedUpgradeCommand = command
            logger.info(logPrefix + "doHandleGetRequest: pendingUpgradeCommand=" + command)
            val string = command.toCommandString()
            logger.info(logPrefix + "doHandleGetRequest:\n" + string)
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        // The multi-card, first-card and reconcile payloads were built with ids taken from
        // doorState.commandId when queued, so they are sent unchanged and cleared once sent.
        val multiMCard = doorState.pendingMultiMCardCommands
        if (multiMCard != null)
        {
            doorState.pendingMultiMCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingMultiMCardCommands (${multiMCard.length} chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(multiMCard))
            ctx.status(HttpStatus.OK_200).result(multiMCard)
            return
        }

        val firstCard = doorState.pendingFirstCardCommands
        if (firstCard != null)
        {
            doorState.pendingFirstCardCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingFirstCardCommands (${firstCard.length} chars)")
            logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(firstCard))
            ctx.status(HttpStatus.OK_200).result(firstCard)
            return
        }

        val reconcile = doorState.pendingReconcileCommands
        if (reconcile != null)
        {
            doorState.pendingReconcileCommands = null
            logger.info(logPrefix + "doHandleGetRequest: pendingReconcileCommands:\n" + reconcile)
            ctx.status(HttpStatus.OK_200).result(reconcile)
            return
        }

        // The batch builder continues from the current counter, and the counter is written back
        // after all commands are built.
        val commandBuilder = CommandBuilder(doorState.commandId, logPrefix)
        val taskElements = mutableListOf<ApiSyncTaskElement>()
        var tableRecordCommandsSize = 0
        // Multi-card cred holder unids seen in this batch
        val batchGrantedUnids = mutableSetOf<Int>()
        // Multi-card main card holder unids seen in this batch
        val batchHolderCardUnids = mutableSetOf<Int>()
        // PINs already revoked earlier in this batch
        val batchRevokedPins = mutableSetOf<Int>()
        // Set by first registration; the user query's reply goes to
        // doHandlePostQueryData_TableData, and its id is marked untracked so its ack is not logged
        // as missing a syncUpdateSpec.
        if (doorState.userReconcilePending)
        {
            // Queue the user enumeration once, ahead of the sync-state commands; its reply is not tracked by commandId.
            doorState.userReconcilePending = false
            doorState.untrackedCommandIds().add(commandBuilder.query("user").commandId)
        }
        // Each type is fetched, converted and queued in turn; all conversions share the batch sets
        // above, so holders and pins seen for one type are known to later ones.
        for (syncObjType in syncObjTypes)
        {
            if (logger.isTraceEnabled)
            {logger.trace(doorState.logPrefix + "doHandleGetRequest: checking $syncObjType")}
            val syncObjClass = syncObjType.domainClass
            // A type with no entry in maxChanges yields -1.
            val maxChangesForType = maxChanges.get(syncObjType) ?: -1
            // Every listed type has a maxChanges entry, so -1 is not used as long as both
            // collections stay in step; CRED also pulls its linked CRED_HOLDER elements.
            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            val allSyncStateMap = if (linkedSyncObjTypes.isNotEmpty())
            {
                doorState.syncStateTracker.getSyncStateElements_ToProcess_WithLinked(
                    session,
                    syncObjType,
                    linkedSyncObjTypes,
                    maxChangesForType
                )!!
            }
            else
            {
                doorState.syncStateTracker.getSyncStateElements_ToProcess(session, syncObjType, maxChangesForType)!!
            }
            // The tracker result is expected to hold lists for all three actions; a missing one
            // throws NullPointerException and fails the poll.
            val insertSyncStateElements = allSyncStateMap.get(SyncActionType.INSERT)!!
            val updateSyncStateElements = allSyncStateMap.get(SyncActionType.UPDATE)!!
            val deleteSyncStateElements = allSyncStateMap.get(SyncActionType.DELETE)!!
            val allSyncStateElements = mutableListOf<SyncStateElement>()
            allSyncStateElements.addAll(insertSyncStateElements)
            allSyncStateElements.addAll(updateSyncStateElements)
            allSyncStateElements.addAll(deleteSyncStateElements)
            val allSyncStateElementsSize = allSyncStateElements.size
            if (allSyncStateElementsSize > 0)
            {
                if (logger.isDebugEnabled)
                {logger.debug(doorState.logPrefix + "doHandleGetRequest: SyncStateElement syncObjType=" + syncObjType + " count: insert=" + insertSyncStateElements.size + " update=" + updateSyncStateElements.size + " delete=" + deleteSyncStateElements.size + " total=" + allSyncStateElements.size)}
            }
            else
            {
                if (logger.isTraceEnabled)
                {logger.trace(doorState.logPrefix + "doHandleGetRequest: SyncStateElement syncObjType=" + syncObjType + " count: insert=" + insertSyncStateElements.size + " update=" + updateSyncStateElements.size + " delete=" + deleteSyncStateElements.size + " total=" + allSyncStateElements.size)}
            }
            for (syncStateElement in allSyncStateElements)
            {
                // Load the object from the DB via unid, bypassing the cache
                val domainObj = DbFacade.getNoCache(session, syncObjClass, syncStateElement.objUnid)
                // The object is loaded bypassing the cache, so each conversion sees the current
                // row and null means it is gone. Priv, data layout and cred holder changes are
                // resolved here without the generic path: the first two rewind dependent elements
                // and settle locally, cred holder changes may add a task of their own.
                if (syncObjType == SyncObjType.PRIV)
                {
                    applyPrivChange(doorState, session, syncStateElement, domainObj)
                    continue
                }
                if (syncObjType == SyncObjType.DATA_LAYOUT)
                {
                    applyDataLayoutChange(doorState, session, syncStateElement, domainObj)
                    continue
                }
                if (syncObjType == SyncObjType.CRED_HOLDER)
                {
                    applyCredHolderChange(doorState, session, syncStateElement, domainObj, batchGrantedUnids, batchRevokedPins, taskElements)
                    continue
                }
                // A missing object or one the tracker filters out is handled as a delete:
                // credentials through revocation, bio data on a shared device row by settling only
                // the element, everything else by a device delete built from the remote tag.
                val object2Process = if (domainObj != null && doorState.syncStateTracker.passesFilters(domainObj))
                    domainObj
                else
                {
                    if (syncObjType == SyncObjType.CRED)
                        addCredRevocation(doorState, session, syncStateElement, syncObjClass, null, SyncUpdateSpec.buildDelete(syncObjClass, syncStateElement.objUnid), batchRevokedPins, taskElements)
                    else if (syncObjType == SyncObjType.BIO_SAMPLE_DATA && settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement))
                    {
                        // Bio delete already settled through a device row shared with another bio sample.
                    }
                    else
                    {
                        // The generic delete task is added even if domain2ApiDelete threw or left
                        // apiDelete null; such a task yields no command and its element is left as
                        // it is.
                        val taskElement = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), null, SyncUpdateSpec.buildDelete(syncObjClass, syncStateElement.objUnid))
                        logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)
                        try
                        {
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)}
                            domain2ApiDelete(doorState, taskElement, session)
                            tableRecordCommandsSize++
                        }
                        catch (ex: UnconvertableDomainObjectException)
                        {
                            if (ex is SkipDomainObjectException)
                            {logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: SkipDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                            else
                            {logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: UnconvertableDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                        }
                        taskElements += taskElement
                    }
                    continue
                }
                var skipDueToSubType = false
                // Skip objects whose sub type is not synced to the device
                val biSampleDataSubType: SyncObjSubType? = SyncObjSubType.forObjectIfSyncObj(object2Process)
                // Objects with a sync sub type outside syncObjSubTypes are carried along without
                // conversion, so they never produce a command.
                if (biSampleDataSubType != null)
                {
                    if (!syncObjSubTypes.contains(biSampleDataSubType))
                    {
                        skipDueToSubType = true
                        if (logger.isDebugEnabled)
                        {logger.debug("${doorState.logPrefix}skipDueToSubType=$skipDueToSubType for syncObjSubType=$biSampleDataSubType")}
                    }
                }
                val taskElement = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), object2Process, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, object2Process))
                // Skip domain objects that the device keeps rejecting
                val parkedForRejection = doorState.isParkedForRejection(syncObjType, syncStateElement.objUnid!!.toInt(), taskElement.syncUpdateSpec?.objVersion)
                // A parked object is left alone until noteRejection's record no longer matches its
                // version, which the log message ties to the object changing or a resync.
                if (parkedForRejection)
                {
                    if (logger.isDebugEnabled)
                    {logger.debug("${doorState.logPrefix}doHandleGetRequest: ${syncObjClass.simpleName}: skipping unid=${syncStateElement.objUnid}, parked after repeated device rejection")}
                }
                // domain2ApiUpdate() throws an UnconvertableDomainObjectException for objects it cannot convert
                if (!skipDueToSubType && !parkedForRejection && !skipDueToFilter(doorState, object2Process) && !skipBioWithoutDeviceAccess(doorState, object2Process))
                    // Any skip leaves the task element with neither apiUpdate nor apiDelete; it is
                    // still added below but produces no command, so its sync state stays unchanged
                    // and it is looked at again on a later poll.
                    try
                    {
                        if (logger.isDebugEnabled)
                        {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding ${ObjRef(syncObjClass, object2Process)}")}
                        domain2ApiUpdate(doorState, taskElement, session, batchGrantedUnids, batchHolderCardUnids)
                        // After a successful conversion a credential that is disabled or expired
                        // also gets deletes for the biometrics already on the device.
                        tableRecordCommandsSize++
                        if (syncObjType == SyncObjType.CRED) addBioDeletesForInvalidCred(doorState, session, object2Process as Cred, taskElements)
                    }
                    catch (ex: UnconvertableDomainObjectException)
                    {
                        if (ex is SkipDomainObjectException)
                        {
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": SkipDomainObjectException for ${ObjRef(object2Process)}: " + ex)}
                        }
                        else
                        {
                            logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": UnconvertableDomainObjectException for ${ObjRef(object2Process)}: $ex")
                        }
                        if (syncObjType == SyncObjType.CRED)
                        {
                            val deletedCred = object2Process as Cred
                            // A credential that failed to convert and no longer grants door access
                            // is revoked and tagged "REVOKED", which makes addCredRevocation treat
                            // any later occurrence as already revoked.
                            if (!doorState.domain2ZkOmni.grantsDoorAccess(deletedCred))
                            {
                                addCredRevocation(doorState, session, syncStateElement, syncObjClass, deletedCred, buildSyncUpdateSpecUpdate(linkedSyncObjTypes, deletedCred).also { it.remoteTag = "REVOKED" }, batchRevokedPins, taskElements)
                                continue
                            }
                            // The cred still grants door access: only queue its bio deletes.
                            else
                            {
                                // A credential that still grants access but failed to convert
                                // keeps its device user; only its biometrics are removed, and only
                                // when it is disabled or expired.
                                addBioDeletesForInvalidCred(doorState, session, deletedCred, taskElements)
                                continue
                            }
                        }
                        else if (syncObjType == SyncObjType.BIO_SAMPLE_DATA && settleBioDeleteSharingDeviceRow(doorState, session, syncStateElement))
                        {
                            // Bio delete already settled through a device row shared with another bio sample.
                            continue
                        }
                        else
                        {
                            // The delete built for an unconvertable object is moved onto the
                            // original task element, which keeps the update spec, so the device
                            // delete's ack records the object's current version.
                            val taskElementDelete = ApiSyncTaskElement(syncStateElement, syncObjType, syncObjClass, syncStateElement.objUnid!!.toInt(), null, null)
                            if (logger.isDebugEnabled)
                            {logger.debug(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete unid=" + syncStateElement.objUnid)}
                            try
                            {
                                domain2ApiDelete(doorState, taskElementDelete, session)
                                taskElement.apiDelete = taskElementDelete.apiDelete
                                tableRecordCommandsSize++
                            }
                            catch (ex: UnconvertableDomainObjectException)
                            {
                                if (ex is SkipDomainObjectException)
                                {logger.info(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: SkipDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                                else
                                {logger.warn(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": adding delete: UnconvertableDomainObjectException for unid=" + syncStateElement.objUnid + ": " + ex)}
                            }
                        }
                    }
                taskElements += taskElement
            }
            if (logger.isTraceEnabled)
            {logger.trace(doorState.logPrefix + "doHandleGetRequest: " + syncObjClass.simpleName + ": taskElements.size=${taskElements.size} count=$tableRecordCommandsSize")}
        }
        // Turn the task elements into device commands; cred revocations have their own command path.
        for (taskElement in taskElements)
        {
            // Revocations carry their own per-command specs and bypass the type switch below.
            val credRevocation = taskElement.apiDelete as? CredRevocation
            if (credRevocation != null)
            {
                addCredRevocationCommands(doorState, commandBuilder, credRevocation, taskElement.syncUpdateSpec!!)
                continue
            }
            var tableRecordCommands: List<TableRecordCommand> = listOf()
            if (taskElement.apiUpdate != null)
                tableRecordCommands = when (taskElement.syncObjType)
                {
                    SyncObjType.HOL_TYPE ->
                    {
                        // No commands are sent to the device for this sync object type
                        listOf()
                    }
                    SyncObjType.HOL ->
                    {
                        // The apiUpdate is a list of Holiday records
                        val holidays = taskElement.apiUpdate as? List<Holiday> ?: listOf()
                        // An apiUpdate that is not a list of holidays gives no commands.
                        holidays.map { commandBuilder.update(it) }
                    }
                    SyncObjType.SCHED ->
                    {
                        listOf(commandBuilder.update(taskElement.apiUpdate as TimeZone))
                    }
                    SyncObjType.CRED_HOLDER ->
                    {
                        // A CredHolder user tuple can expand to several table commands.
                        commandBuilder.update(taskElement.apiUpdate as UserTuple)
                    }
                    SyncObjType.CRED ->
                    {
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is UserTuple -> commandBuilder.update(apiUpdate)
                            is MulCardCredApiUpdate ->
                            {
                                val tuple = mutableListOf<TableRecordCommand>()
                                apiUpdate.userTuple?.let {ut -> tuple += commandBuilder.update(ut) }
                                apiUpdate.mulCardUser?.let { tuple += commandBuilder.update(it) }
                                tuple
                            }
                            else -> throw IllegalStateException("Unexpected apiUpdate type for CRED: ${apiUpdate?.javaClass?.name}")
                        }
                    }
                    SyncObjType.BIO_SAMPLE_DATA ->
                    {
                        // The apiUpdate type depends on the biometric template type
                        // TemplateV10 or BioPhoto or BioData
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is TemplateV10ApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            is BioPhotoApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            is BioDataApiUpdate -> listOf(commandBuilder.update(apiUpdate))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiUpdate is not TemplateV10ApiUpdate / BioPhotoApiUpdate / BioDataApiUpdate: ${apiUpdate?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    SyncObjType.DATA_FORMAT ->
                    {
                        when (val apiUpdate = taskElement.apiUpdate)
                        {
                            is WGFormat -> listOf(commandBuilder.update(apiUpdate))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiUpdate is not WGFormat: ${apiUpdate?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    else ->
                    {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        listOf()
                    }
                }
            else if (taskElement.apiDelete != null)
                tableRecordCommands = when (taskElement.syncObjType)
                {
                    SyncObjType.HOL_TYPE ->
                    {
                        // No commands are sent to the device for this sync object type
                        listOf()
                    }
                    SyncObjType.HOL ->
                    {
                        // The apiDelete is a list of HolidayDelete records
                        val holidayDeletes = taskElement.apiDelete as? List<HolidayDelete> ?: listOf()
                        holidayDeletes.mapNotNull { commandBuilder.delete(it) }
                    }
                    SyncObjType.SCHED ->
                    {
                        listOfNotNull(
                            commandBuilder.delete(taskElement.apiDelete as TimeZoneDelete)
                        )
                    }
                    SyncObjType.BIO_SAMPLE_DATA ->
                    {
                        // The apiDelete type depends on the biometric template type
                        // TemplateV10 or BioPhoto or BioData
                        val apiDeleteObj = taskElement.apiDelete
                        val command: TableRecordCommand? = when (apiDeleteObj)
                        {
                            is TemplateV10Delete -> commandBuilder.delete(apiDeleteObj)
                            is BioPhotoDelete -> commandBuilder.delete(apiDeleteObj)
                            is BioDataDelete -> commandBuilder.delete(apiDeleteObj)
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: BIO_SAMPLE_DATA apiDelete is not TemplateV10Delete / BioPhotoDelete / BioDataDelete: ${apiDeleteObj?.javaClass}")
                                null
                            }
                        }
                        if (command != null) listOf(command) else listOf()
                    }
                    SyncObjType.DATA_FORMAT ->
                    {
                        when (val apiDelete = taskElement.apiDelete)
                        {
                            is WGFormatDelete -> listOf(commandBuilder.delete(apiDelete))
                            else ->
                            {
                                logger.warn(logPrefix + "doHandleGetRequest: DATA_FORMAT apiDelete is not WGFormatDelete: ${apiDelete?.javaClass}")
                                listOf()
                            }
                        }
                    }
                    else ->
                    {
                        logger.warn(logPrefix + "doHandleGetRequest: unhandled SyncObjType: ${taskElement.syncObjType}")
                        listOf()
                    }
                }
            if (tableRecordCommands.isNotEmpty())
                // Every command of a task maps to the same spec, so when a task produces several
                // commands (a user tuple plus its card, several holiday dates) the spec is
                // executed once for each accepted ack. Tasks without a spec register nothing and
                // their acks are logged as unmatched.
                synchronized(doorState.syncUpdateSpecsByCommandId)
                {
                    taskElement.syncUpdateSpec?.let { spec ->
                        for (cmd in tableRecordCommands)
                        {doorState.syncUpdateSpecsByCommandId.put(cmd.commandId, spec)}
                    }
                }
        }

        // Written back even when no command was built, so ids consumed by the user query or by
        // builders are not reused.
        doorState.commandId = commandBuilder.commandId

        if (commandBuilder.commands.isEmpty())
        {
            if (logger.isTraceEnabled)
            {logger.trace(logPrefix + "doHandleGetRequest: no commands to send")}
            val string = "OK"
            if (logger.isTraceEnabled)
            {logger.trace(logPrefix + "doHandleGetRequest: " + string)}
            ctx.status(HttpStatus.OK_200).result(string)
            return
        }

        logger.info(logPrefix + "doHandleGetRequest: sending ${commandBuilder.commands.size} commands")
        commandBuilder.commands.forEach { logger.info(" " + it) }

        // All commands of the batch go out in one body; their results come back through devicecmd
        // posts.
        val string = commandBuilder.build()
        logger.info(logPrefix + "doHandleGetRequest:\n" + truncateBigPayloadsForLogging(string))
        ctx.status(HttpStatus.OK_200).result(string)
        return
    }

	// Example response body:
	// ID=2342&Return=0&CMD=DATA
	private fun doHandleDeviceCmd(ctx: Context, session: Session, door: Door, doorState: DoorState,
                                   logPrefix: String) {
		// Processes the device's command results. Each "ID=" line is one result; a non-ID line
		// directly after a GET OPTIONS result is that command's option data and goes to
		// doHandleGetOptionsResult. Example: "ID=7&Return=0&CMD=GET OPTIONS" followed by
		// "FirmVer=...,MachineTZ=..." applies those options. A line that fails to parse ends the
		// request with 400, while the lines before it have already changed the session.
		val body = ctx.body()
		logger.info("${logPrefix}doHandleDeviceCmd: " + body)
		val lines = body.split("\r?\n".toRegex())

		val resultLines = mutableListOf<String>()
		var prevDeviceCmd: DeviceCmd? = null
		for (line in lines) {
			if (line.isBlank()) continue
			if (!line.startsWith("ID=")) {
				logger.info("prevDeviceCmd: $prevDeviceCmd")
				logger.info("non-command-response line: $line")
				// prevDeviceCmd is the last ID line seen, so option data is applied only when it
				// follows its GET OPTIONS line with no other ID line in between.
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
				ctx.status(400).result("Invalid body")
				return
			}

			if (parsedDeviceCmd.returnValue != 0) {
				logger.warn("${logPrefix}doHandleDeviceCmd: $parsedDeviceCmd")
			} else {
				logger.info("${logPrefix}doHandleDeviceCmd: $parsedDeviceCmd")
			}

			// Removed under the map's lock, so a spec is executed at most once even if the same
			// result arrives twice.
			val syncUpdateSpec: SyncUpdateSpec? = synchronized(doorState.syncUpdateSpecsByCommandId) {
				doorState.syncUpdateSpecsByCommandId.remove(parsedDeviceCmd.commandId)
			}
			// Take the spec off the pending map on the device's ack; the sync state
			// is advanced below only when the device accepted the command.
			doorState.staticState.onAck(parsedDeviceCmd.commandId, parsedDeviceCmd.returnValue)
			// A negative return means the command failed, so the device event registered for it
			// will not come and is withdrawn.
			if (parsedDeviceCmd.returnValue < 0)
				doorState.expectedDeviceEvents.withdraw(parsedDeviceCmd.commandId)
			// The static state, door mode confirmation and expected events each see every result
			// and ignore ids they did not register; a Confirmed outcome reports the mode now, a
			// Refused one keeps the previous mode.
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
			// A result with no spec is expected for untracked commands, SET OPTIONS and CONTROL
			// DEVICE; any other command type is logged as unmatched.
			if (syncUpdateSpec == null) {
				// remove returns true only for an id marked untracked, and takes it off the set at
				// the same time.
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
				// Any non-zero return leaves the sync state where it was, so the object is sent
				// again on the next poll until noteRejection parks it after MAX_REJECTED_ATTEMPTS
				// rejections.
				val objUnid = syncUpdateSpec.objUnid
				// nowParked is true on the rejection that parks the object, so the parked event is
				// raised once, not on every later rejection.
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
				// An accepted command clears the object's rejection count and executes the spec,
				// moving the tracker to what the device now holds.
				logger.info("${logPrefix}doHandleDeviceCmd: syncUpdateSpec for commandId=${parsedDeviceCmd.commandId}: $syncUpdateSpec")
				val ackObjType = syncUpdateSpec.objType
				val ackObjUnid = syncUpdateSpec.objUnid
				doorState.clearRejection(ackObjType, ackObjUnid)
				DbFacade.beginTransactionIfNotActive(session)
				doorState.syncStateTracker.execute(session, syncUpdateSpec)
			}

			if (parsedDeviceCmd.commandType == "UPGRADE") {
				handleUpgradeResult(session, door, doorState, logPrefix, parsedDeviceCmd)
			}

			// Each result is echoed back in the same ID, Return, CMD form, and all of them go out
			// in one reply.
			val resultLine = "ID=${parsedDeviceCmd.commandId}&Return=${parsedDeviceCmd.returnValue}&CMD=${parsedDeviceCmd.commandType}"
			if (parsedDeviceCmd.returnValue != 0) {
				logger.warn("${logPrefix}doHandleDeviceCmd: $resultLine")
			} else {
				logger.info("${logPrefix}doHandleDeviceCmd: $resultLine")
			}
			resultLines.add(resultLine)
			prevDeviceCmd = parsedDeviceCmd
		}

		val result = resultLines.joinToString("\r\n\r\n\r\n")
		logger.info("${logPrefix}doHandleDeviceCmd: responding with $result")
		ctx.status(200).result(result)
	}

	// A querydata POST with type=tabledata carries a queried table; anything else is applied as
	// option values and answered OK.
	private fun doHandlePostQueryData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
		// type=tabledata requests carry table data
		if (ctx.queryParam("type") == QUERY_DATA_TYPE_TABLE_DATA) {
			doHandlePostQueryData_TableData(ctx, session, doorState, logPrefix, ctx.queryParam("tablename"))
			return
		}

		// Otherwise the body carries option values, handled like a GET OPTIONS result
		val body = ctx.body()
		logger.info("${logPrefix}doHandlePostQueryData: " + body)
		doHandleGetOptionsResult(body, ctx, session, door, doorState, logPrefix)
		val result = "OK"
		logger.info("${logPrefix}doHandlePostQueryData: responding with $result")
		ctx.status(200).result(result)
	}

	// Writes the door mode aspect together with the event code CommonDoorModes maps for that mode.
	private fun reportDoorMode(session: Session, door: Door, logPrefix: String, doorMode: DoorMode) {
		logger.info("${logPrefix}reportDoorMode: " + Logging.doorModeToString(doorMode))
		dbFacade.changeDevAspectState(logPrefix, session, door,
			DoorModeDelta(doorMode, EvtBuilder(CommonDoorModes.doorModeToEvtCode(doorMode))))
	}

  // Compares the options the device reported with what the door configuration wants and queues one
  // SET OPTIONS holding every difference, comma separated. Along the way it rebuilds the
  // multi-card and first-card batches, reconciles the static state and reports the door mode or
  // arms its confirmation. A parse failure is rethrown, so the whole request fails with 500.
  private fun doHandleGetOptionsResult(
    body: String,
    ctx: Context,
    session: Session,
    door: Door,
    doorState: DoorState,
    logPrefix: String,
  ) {
    // parse form data
    val deserializer = CommaSeparatedFormDataDeserializer()
    val properties: Map<*, *>
    try {
      properties = deserializer.deserialize(body)
    }
    catch (exception: Exception) {
      logger.warn("${doorState.logPrefix}doHandleGetOptionsResult: Unable to deserialize form data: $exception", exception)
      throw exception
    }

    val firmwareVersion = properties["FirmVer"] as String?
    val machineTz = properties["MachineTZ"] as String?
    val daylightSavingsTimesOn = properties["DaylightSavingTimeOn"] as String?
    val daylightSavingsTimeMode = properties["DLSTMode"] as String?
    val dateFormatFunctionOn = properties["DateFmtFunOn"] as String?

    // User StartTime/EndTime are always sent in the DateFmtFunOn=1 encoding; warn when the device
    // doesn't report that option enabled.
    if (dateFormatFunctionOn != "1") {
      // Only a warning: user records are still sent in the DateFmtFunOn=1 encoding.
      logger.warn("${logPrefix}doHandleGetOptionsResult: device reports DateFmtFunOn=$dateFormatFunctionOn " +
          "(firmware $firmwareVersion); user StartTime/EndTime are sent in the DateFmtFunOn=1 encoding, " +
          "which only firmware v2.3.0 or later supports")
    }

    // Refreshes the DoorState's copy of the door's time zone before the offset is derived.
    doorState.refreshTimeZone(door)

    // The door's time zone id, falling back to the server's default zone.
    val doorTimeZone = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
    // Only the standard offset is pushed as MachineTZ; daylight saving is left to the device
    // through DaylightSavingTimeOn. E.g. a zone with a standard offset of one hour gives 3600000
    // ms, which formatTimeZoneOffset turns into the device string.
    val doorTz = DateTimeZone.forID(doorTimeZone)
    // standard (non-DST) offset of the door timezone
    val standardOffset = doorTz.getStandardOffset(System.currentTimeMillis())
    val ignoreDaylightSavings = door.ignoreDaylightSavings ?: false
    logger.info("${logPrefix}doHandleGetOptionsResult: doorTimeZone=$doorTimeZone, standardOffset=$standardOffset, " +
        "ignoreDaylightSavings=$ignoreDaylightSavings, reported MachineTZ=$machineTz " +
        "DaylightSavingTimeOn=$daylightSavingsTimesOn DLSTMode=$daylightSavingsTimeMode")

    val machineTzStr = doorState.domain2ZkOmni.formatTimeZoneOffset(standardOffset)
    // DaylightSavingTimeOn follows ignoreDaylightSavings; DLSTMode is left untouched.
    val desiredDaylightSavingsTimesOn = if (ignoreDaylightSavings) "0" else "1"

    // comma-separated list of options for the SET OPTIONS command
    var newProperties = ""

    // Each option below appends "Name=value" when it differs; e.g. a wrong MachineTZ and
    // Door1InTimeAPB give "MachineTZ=<tz>,Door1InTimeAPB=60". A missing option reads as null,
    // which never equals a wanted value, so it is always pushed.
    if (machineTz != machineTzStr) {
      logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ needs to be updated ${machineTz}->${machineTzStr}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "MachineTZ=${machineTzStr}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: MachineTZ is already correct: ${machineTz}")
    }
    if (daylightSavingsTimesOn != desiredDaylightSavingsTimesOn) {
      logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn needs to be updated ${daylightSavingsTimesOn}->" +
        desiredDaylightSavingsTimesOn)
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "DaylightSavingTimeOn=${desiredDaylightSavingsTimesOn}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: DaylightSavingTimeOn is already correct: ${daylightSavingsTimesOn}")
    }

    val door1InTimeApb = properties["Door1InTimeAPB"] as String?
    // when the door doesn't use timed door APB, the duration is zero
    var doorApbDurationSeconds = 0
    // Timed door APB is pushed only for ApbMethod.DOOR with apbTimed true; e.g. apbTimedDuration
    // 30 gives "30", null gives "60", any other setup gives "0".
    val apbConfig = door.doorConfig?.apbConfig
    if ((apbConfig != null) && (apbConfig.apbMethod == ApbMethod.DOOR) && (apbConfig.apbTimed == true)) {
      // default duration of 60 seconds
      doorApbDurationSeconds = apbConfig.apbTimedDuration ?: DEFAULT_APB_DURATION_SECONDS
    }
    val doorApbDurationSecondsStr = "$doorApbDurationSeconds"
    if (door1InTimeApb != doorApbDurationSecondsStr) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB needs to be updated ${door1InTimeApb}->${doorApbDurationSecondsStr}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1InTimeAPB=${doorApbDurationSecondsStr}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1InTimeAPB is already correct: ${door1InTimeApb}")
    }

    // Multi-card user function
    val mulCardUserFunOn = properties["MulCardUserFunOn"] as String?
    val desiredMulCardUserFunOn = if (MULTI_CARD_USER_MODE_ENABLED) "1" else "0"
    // Follows the driver-wide MULTI_CARD_USER_MODE_ENABLED, not a door setting.
    if (mulCardUserFunOn != desiredMulCardUserFunOn) {
      logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn needs to be updated ${mulCardUserFunOn}->${desiredMulCardUserFunOn}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "MulCardUserFunOn=${desiredMulCardUserFunOn}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: MulCardUserFunOn is already correct: ${mulCardUserFunOn}")
    }
    // enable multi-card door opening when the door has a multi-credential access restriction configured
    val door1MultiCardOpenDoor = properties["Door1MultiCardOpenDoor"] as String?
    val multiCredRestriction = door.doorConfig?.multiCredDoorAccessRestriction
    // Any configured restriction, whatever its elements, turns multi-card opening on.
    val multiCardEnabled = (multiCredRestriction != null)
    val desiredMultiCardOpenDoor = if (multiCardEnabled) "1" else "0"
    logger.info("${logPrefix}doHandleGetOptionsResult: multiCredRestriction=${multiCredRestriction?.unid}, " +
        "multiCardEnabled=$multiCardEnabled, reported Door1MultiCardOpenDoor=$door1MultiCardOpenDoor")
    if (door1MultiCardOpenDoor != desiredMultiCardOpenDoor) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor needs to be updated ${door1MultiCardOpenDoor}->${desiredMultiCardOpenDoor}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1MultiCardOpenDoor=${desiredMultiCardOpenDoor}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1MultiCardOpenDoor is already correct: ${door1MultiCardOpenDoor}")
    }

    // convert MultiCredDoorAccessRestriction to MultiMCard records
    if (multiCardEnabled && multiCredRestriction != null) {
      // The multi-card batch is rebuilt on every options reply while enabled; when disabled only
      // the group map is cleared.
      buildMultiCardMappings(doorState, multiCredRestriction, session, logPrefix)
    }
    else {
      // Multi-card disabled: clear any stale group mappings
      doorState.credHolderTypeGroupMap.clear()
    }

    // First-card door opening follows the default door mode's firstCredUnlock.
    val door1FirstCardOpenDoor = properties["Door1FirstCardOpenDoor"] as String?
    val defaultDoorMode = door.doorConfig?.defaultDoorMode
    // firstCredUnlock of the default door mode decides first-card opening, whatever mode is
    // currently effective.
    val firstCardEnabled = (defaultDoorMode?.firstCredUnlock == true)
    val desiredFirstCardOpenDoor = if (firstCardEnabled) "1" else "0"
    logger.info("${logPrefix}doHandleGetOptionsResult: defaultDoorMode.firstCredUnlock=${defaultDoorMode?.firstCredUnlock}, " +
        "firstCardEnabled=$firstCardEnabled, reported Door1FirstCardOpenDoor=$door1FirstCardOpenDoor")
    if (door1FirstCardOpenDoor != desiredFirstCardOpenDoor) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor needs to be updated ${door1FirstCardOpenDoor}->${desiredFirstCardOpenDoor}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "Door1FirstCardOpenDoor=${desiredFirstCardOpenDoor}"
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1FirstCardOpenDoor is already correct: ${door1FirstCardOpenDoor}")
    }
    if (firstCardEnabled) {
      buildFirstCardRecords(doorState, door, session, logPrefix)
    }
    else {
      // First-card disabled: clear the device's FirstCard records.
      val cmdBuilder = CommandBuilder(doorState.commandId, logPrefix)
      // Disabled first-card opening queues a delete of every first-card record on the device, with
      // ids taken from the shared counter.
      cmdBuilder.delete(FirstCardDelete.ALL)
      val commands = cmdBuilder.build()
      if (commands.isNotEmpty()) {
        doorState.pendingFirstCardCommands = commands
        doorState.commandId = cmdBuilder.commandId
        logger.info("${logPrefix}doHandleGetOptionsResult: Built delete-all command for first-card (disabled)")
      }
    }

    // Keep the cached NewVFStyles when the device reports none or a blank value.
    val reportedNewVfStyles = properties[DoorVerifyType.NEW_VF_STYLES] as String?
    if ((reportedNewVfStyles != null) && reportedNewVfStyles.isNotBlank()) {
      // The cached NewVFStyles is kept when the device reports none or a blank value.
      doorState.newVfStyles = reportedNewVfStyles
    }

    val door1VerifyType = properties[DoorVerifyType.OPTION] as String?
    val newVerifyStyle: Boolean = DoorVerifyType.isNewStyle(doorState.newVfStyles, door1VerifyType)

    val effectiveDoorMode: DoorMode = effectiveDevStateMgr.effectiveDoorMode(door, DEFAULT_DOOR_MODE)

    // bio-only technology configured on the door's ZK Omni device module, if any
    val devModConfig = door.devModConfig
    // bioOnlyTechnology is read only when the door's module config is of the Omni door type;
    // otherwise no bio-only technology applies.
    val bioOnly: BioTechnology? = if (devModConfig?.type == DevModConfigType.DOOR_ZK_OMNI)
      ObjectModel.proxySafeCast(devModConfig, ZkOmniDoorDevModConfig::class.java).bioOnlyTechnology else null
    val desiredDoor1VerifyType = DoorVerifyType.toVerifyType(effectiveDoorMode, newVerifyStyle, doorState.newVfStyles, bioOnly)
    logger.info("${logPrefix}doHandleGetOptionsResult: effectiveDoorMode=${Logging.doorModeToString(effectiveDoorMode)}, bioOnlyTechnology=$bioOnly, NewVFStyles=${doorState.newVfStyles}, newVerifyStyle=$newVerifyStyle, reported Door1VerifyType=$door1VerifyType, target Door1VerifyType=$desiredDoor1VerifyType")

    // Door1VerifyType follows the effective door mode when it maps to one; a door mode that cannot be
    // expressed leaves it untouched. A static-holding mode is enforced by CONTROL DEVICE instead.
    val staticState = DoorStaticState.of(effectiveDoorMode)
    // Four outcomes: a static-holding mode is enforced by CONTROL DEVICE and leaves
    // Door1VerifyType; a mode with no verify type leaves it and reports nothing; a different
    // verify type goes into SET OPTIONS; a matching one needs no change. Every case except the
    // second counts as the door mode being enforced.
    var doorMode = false               // the door mode is enforced on the device
    var verifyTypeWillChange = false   // SET OPTIONS carries the Door1VerifyType change
    if (staticState != DoorStaticState.NONE) {
      logger.info("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} is enforced as $staticState by CONTROL DEVICE; leaving Door1VerifyType=$door1VerifyType")
      doorMode = true
    }
    else if (desiredDoor1VerifyType == null) {
      logger.warn("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} cannot be expressed as a device verification mode (newVerifyStyle=$newVerifyStyle); leaving Door1VerifyType=$door1VerifyType")
    }
    else if (!DoorVerifyType.matches(door1VerifyType, desiredDoor1VerifyType, newVerifyStyle)) {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1VerifyType needs to be updated ${door1VerifyType}->${desiredDoor1VerifyType}")
      if (newProperties.isNotEmpty()) {
        newProperties += ","
      }
      newProperties += "${DoorVerifyType.OPTION}=${desiredDoor1VerifyType}"
      verifyTypeWillChange = true
      doorMode = true
    }
    else {
      logger.info("${logPrefix}doHandleGetOptionsResult: Door1VerifyType is already correct: ${door1VerifyType}")
      doorMode = true
    }

    val appliedStaticState = doorState.staticState.applied
    // reconcile returns the CONTROL DEVICE commands still needed to go from the applied static
    // state to the target; staticState.next hands them out one per poll.
    val staticStateCommands = doorState.staticState.reconcile(staticState)
    logger.info("${logPrefix}doHandleGetOptionsResult: static state target=$staticState applied=$appliedStaticState -> CONTROL DEVICE $staticStateCommands")

    // The door mode is reported right away, or once the device acknowledges the pushes that apply it.
    if (doorMode) {
      // expect returns the mode to report now when nothing has to be acknowledged, or null when
      // the report waits for the SET OPTIONS or CONTROL DEVICE acks.
      val confirmedDoorMode = doorState.doorModeConfirmation.expect(
        effectiveDoorMode, verifyTypeWillChange, staticStateCommands.isNotEmpty())
      if (confirmedDoorMode != null) {
        reportDoorMode(session, door, logPrefix, confirmedDoorMode)
      }
      else {
        logger.info("${logPrefix}doHandleGetOptionsResult: door mode ${Logging.doorModeToString(effectiveDoorMode)} is reported once the device acknowledges it (SET OPTIONS: $verifyTypeWillChange, CONTROL DEVICE: ${staticStateCommands.isNotEmpty()})")
      }
    }
    else {
      // A mode the device cannot express drops any earlier confirmation, so a stale ack cannot
      // report it.
      doorState.doorModeConfirmation.clear()
    }

    // Replaces any pending SET OPTIONS with this one, or clears it when everything matches; its id
    // is assigned when doHandleGetRequest sends it.
    if (newProperties.isNotEmpty()) {
      logger.info("${logPrefix}doHandleGetOptionsResult: setting pendingSetOptionsCommand using: $newProperties")
      val parms = newProperties
      doorState.pendingSetOptionsCommand = SetOptionsCommand(COMMAND_ID_TO_BE_SET_LATER, parms)
    }
    else {
      doorState.pendingSetOptionsCommand = null
    }

    // Update the firmware version if provided
    if (firmwareVersion != null) {
      // FirmVer from options also updates SOFTWARE_VERSION, keeping it current between
      // registrations.
      dbFacade.changeDevAspectState(
          doorState.logPrefix, session, doorState.doorRef.unid!!.toInt(),
          DataDelta(DevAspect.SOFTWARE_VERSION, firmwareVersion))
    }
  }

  /**
   * Build Multi Card mapping records from a MultiCredDoorAccessRestriction.
   *
   * This allocates CredHolderTypeGroups for each CredHolderType in the restriction,
   * then builds the MultiMCard record that the device uses for multi-card validation.
   * A delete-all is sent in the same batch as the update to replace stale records.
   */
  private fun buildMultiCardMappings(
      doorState: DoorState,
      restriction: MultiCredDoorAccessRestriction,
      session: Session,
      logPrefix: String,
  ) {
    // assignNextGroup is called for every CredHolderType with a unid; when it throws
    // MaxCredHolderTypeGroupException the type is logged and the loop goes on, and the restriction
    // is still converted with the groups that exist.
    val domain2ZkOmni = doorState.domain2ZkOmni

    // Allocate CredHolderTypeGroups for all CredHolderTypes in this restriction
    val elements = restriction.elements ?: emptySet<MultiCredDoorAccessRestrictionElement>()
    for (element in elements) {
      val credHolderType = element.credHolderType
      if ((credHolderType != null) && (credHolderType.unid != null)) {
        try {
          doorState.credHolderTypeGroupMap.assignNextGroup(credHolderType.unid!!.toInt())
        }
        catch (e: MaxCredHolderTypeGroupException) {
          logger.warn("${logPrefix}buildMultiCardMappings: ${e.message}")
        }
      }
    }

    val cmdBuilder = CommandBuilder(doorState.commandId, logPrefix)
    val doorNo = 1 // the device drives a single door

    // Delete all existing multi-card records, then add the current one in the same batch
    cmdBuilder.delete(MultiMCardDelete.ALL)
    // The delete-all is queued first in the same batch, so once both are applied the device holds
    // only the record added here.
    try {
      val multiMCard = domain2ZkOmni.toMultiMCard(
          restriction, doorNo, 0, doorState.credHolderTypeGroupMap)
      cmdBuilder.update(multiMCard)
      logger.info("${logPrefix}buildMultiCardMappings: Added MultiMCard for restriction unid=${restriction.unid}")
    }
    catch (e: UnconvertableDomainObjectException) {
      logger.warn("${logPrefix}buildMultiCardMappings: Skipping restriction unid=${restriction.unid}: ${e.message}")
    }

    val commands = cmdBuilder.build()
    if (commands.isNotEmpty()) {
      // Spool the commands and advance the shared command ID counter
      doorState.pendingMultiMCardCommands = commands
      // The counter moves past the ids used here, so the next batch starts after them.
      doorState.commandId = cmdBuilder.commandId
      logger.info("${logPrefix}buildMultiCardMappings: Built ${cmdBuilder.commands.size} multi-card commands")
    }
    else {
      doorState.pendingMultiMCardCommands = null
      logger.info("${logPrefix}buildMultiCardMappings: No multi-card commands to send")
    }
  }

	// Build first-card records for authorized users and store them in pendingFirstCardCommands
	private fun buildFirstCardRecords(
		doorState: DoorState,
		door: Door,
		session: Session,
		logPrefix: String
	) {
		// Rebuilds the device's first-card list from credentials already synced to this door with
		// no pending change, using door 1 and timezone 1 for every record; a delete-all heads the
		// batch.
		val bldr = CommandBuilder(doorState.commandId, logPrefix)
		val doorId = 1
		val timezoneId = 1

		// Clear existing first-card records to ensure clean state
		bldr.delete(FirstCardDelete.ALL)

		// Query synced Creds to find those with first-card flag = true
		val credsNoChg = doorState.syncStateTracker.getSyncStateElements_NoChange(
			session,
			SyncObjType.CRED,
			0
		)

		var count = 0
		for (elem in credsNoChg) {
			try {
				val o = DbFacade.getNoCache(session, Cred::class.java, elem.objUnid)
				if (o == null) {
					logger.debug(logPrefix + "buildFirstCardRecords: Cred not found for objUnid=" + elem.objUnid)
					continue
				}

				// Only credentials whose access modifiers set firstCredUnlock are listed. The
				// record carries the device pin, which in multi-card mode is the holder unid, so
				// two such creds of one holder give two records with the same pin; a credential
				// with no device pin throws and is logged and skipped by the catch below.
				val modifiers = AccessTransaction.getDoorAccessModifiers(o)
				if (modifiers.firstCredUnlock == true) {
					val firstCard = FirstCard(
						doorId,
						timezoneId,
						deviceSidePinForCred(o as Cred)!!
					)
					bldr.update(firstCard)
					count++
					logger.info(logPrefix + "buildFirstCardRecords: Added first-card record for cred unid=" + o.unid)
				}
			} catch (ex: Exception) {
				logger.warn(logPrefix + "buildFirstCardRecords: Error processing cred objUnid=" + elem.objUnid + ": " + ex.message)
			}
		}

		val firstCardCommands = bldr.build()
		if (firstCardCommands.length > 0) {
			doorState.pendingFirstCardCommands = firstCardCommands
			// The counter moves past the ids used by the batch.
			doorState.commandId = bldr.commandId

			logger.info(logPrefix + "buildFirstCardRecords: Built " + bldr.commands.size + " first-card commands (" + count + " first-card users)")
		} else {
			doorState.pendingFirstCardCommands = null
			logger.info(logPrefix + "buildFirstCardRecords: No first-card commands to send")
		}
	}

	// MCU remote tag format: MCU:<credHolderUnid>:<cardNo>. The CredHolder element reuses this
	// format with an empty cardNo (credHolderPushedHereTag).
	private fun buildMulCardCredRemoteTag(credHolderUnid: Int, cardNoHex: String?): String {
		// Example: holder 42 with card 0x1a2b gives "MCU:42:1a2b"; a null card gives "MCU:42:",
		// the pushed-here tag of a CredHolder element.
		val cardNo = cardNoHex ?: ""
		return "MCU:" + credHolderUnid + ":" + cardNo
	}

	// Parses an MCU remote tag into (CredHolder pin, cardNo); an empty cardNo becomes null.
	// Returns null for any other tag. Only the first ':' after the prefix splits pin from cardNo,
	// so a cardNo that itself contains ':' stays intact.
	private fun parseMulCardCredRemoteTag(remoteTag: String?): Pair<Int, String?>? {
		// Examples: "MCU:42:" gives (42, null); "MCU:42:ab:cd" gives (42, "ab:cd"); "MCU:x:1" and
		// "MCU:42" give null.
		if (remoteTag == null || !remoteTag.startsWith("MCU:")) return null
		val parts = remoteTag.removePrefix("MCU:").split(":", limit = 2)
		if (parts.size != 2) return null
		val pin = parts[0].toIntOrNull() ?: return null
		val cardNo = parts[1].ifEmpty { null }
		return Pair(pin, cardNo)
	}

	// Reconciles a changed CredHolder element.
	//   - Holder has credentials -> settle the element locally.
	//   - No credentials, but opens the door -> push it as a device user of its own (once per batch).
	//   - Pushed here but no longer opens the door -> delete the device user with its bio data,
	//     unless a cred element still tracks the pin.
	//   - Otherwise settle locally with the pushed-here tag cleared.
	private fun applyCredHolderChange(
		doorState: DoorState,
		session: Session,
		element: SyncStateElement,
		oRaw: Any?,
		seenMulCardCredHolderUnids: MutableSet<Int>,
		revokedPinsThisBatch: MutableSet<Int>,
		taskElements: MutableList<ApiSyncTaskElement>
	) {
		// Null when missing or filtered out.
		val o: CredHolder? =
			if (oRaw != null && doorState.syncStateTracker.passesFilters(oRaw) && !skipDueToFilter(doorState, oRaw)) oRaw as CredHolder
			else null
		// The holder's unid is the device pin in multi-card mode, so the element's objUnid is used
		// directly as the pin.
		val pin = element.objUnid
		// pushedHere is true only for an existing element whose tag is exactly this holder's
		// pushed-here tag.
		val pushedHere = element.unid != null && element.remoteTag == credHolderPushedHereTag(pin!!)
		val taskType = SyncObjType.CRED_HOLDER

		// Multi-card mode off: settle the element only.
		if (!MULTI_CARD_USER_MODE_ENABLED) {
			settleCredHolderElement(doorState, session, element, o, pushedHere)
			return
		}

		// Has credentials -> settle the element here.
		if (o != null && o.creds.isNotEmpty()) {
			settleCredHolderElement(doorState, session, element, o, pushedHere)
			return
		}

		// Opens this door with no creds -> push as a CredHolder user of its own. Only the first
		// element per holder in this batch pushes; later ones just settle.
		if (o != null && credHolderOpensDoor(doorState, o)) {
			// add returns false when the pin is already in the batch set, so a second element
			// settles locally instead of sending the user again.
			if (!seenMulCardCredHolderUnids.add(pin!!)) {
				settleCredHolderElement(doorState, session, element, o, pushedHere)
				return
			}
			// Holder's timezone slot; none available yet -> skip for now.
			val timezoneId: Int = try {
				// A holder without schedule uses timezone 1. A schedule not yet on the device gets
				// a placeholder slot; when none is free resolveSlotForUnpushedSched throws
				// SkipDomainObjectException, caught as UnconvertableDomainObjectException, and the
				// element stays as it is for a later poll.
				val sched = doorState.domain2ZkOmni.getScheduleForCredHolder(o)
				if (sched != null) doorState.timezoneSlotMap.getSlot(sched.unid!!.toInt())
					?: resolveSlotForUnpushedSched(doorState, sched, session)
				else 1
			} catch (e: UnconvertableDomainObjectException) {
				logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + o.unid + " opens this door, but on no timezone slot yet: " + e)
				return
			}
			logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + o.unid + " has no credentials and opens this door; pushing device user " + pin)
			// The spec tags the element with the pushed-here tag, so after the ack later changes
			// see pushedHere true.
			val task = ApiSyncTaskElement(
				element, taskType, CredHolder::class.java, pin, o,
				SyncUpdateSpec.buildUpdate(o, credHolderPushedHereTag(pin), null)
			)
			task.apiUpdate = doorState.domain2ZkOmni.buildUserTupleForCredHolder(o, timezoneId, DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
			// Recorded in the pushed-pins tracker, which the user-table reconcile uses to tell
			// this driver's users from others.
			recordPushedPin(doorState, session, pin)
			taskElements.add(task)
			return
		}

		// Doesn't open the door. If this holder was pushed here, delete the device user.
		if (pushedHere) {
			// A CRED element carrying this pin's MCU tag owns the device user, so the cred
			// revocation path handles it; revokedPinsThisBatch keeps one user delete per pin per
			// batch.
			if (!credElementTracksPin(doorState, session, pin!!) && revokedPinsThisBatch.add(pin)) {
				logger.info(doorState.logPrefix + "applyCredHolderChange: credHolder " + pin + " no longer opens this door; deleting device user " + pin)
				// A vanished holder deletes its element on ack; an existing one is updated with no
				// tag, which clears pushed-here.
				val syncOp = if (o == null) SyncUpdateSpec.buildDelete(CredHolder::class.java, pin)
				else SyncUpdateSpec.buildUpdate(o, null, null)
				val task = ApiSyncTaskElement(element, taskType, CredHolder::class.java, pin, o, syncOp)
				task.apiDelete = CredRevocation(pin, null, false, bioElementsForPin(doorState, session, pin))
				taskElements.add(task)
				return
			}
		}
		// Otherwise settle locally without the pushed-here tag.
		settleCredHolderElement(doorState, session, element, o, false)
	}

	private fun credHolderPushedHereTag(pin: Int): String = buildMulCardCredRemoteTag(pin, null)

	// Local-only settle for a CredHolder element: update it to the current CredHolder row (tagged
	// when pushedHere) or delete it when the row is gone.
	private fun settleCredHolderElement(
		doorState: DoorState,
		session: Session,
		element: SyncStateElement,
		fresh: CredHolder?,
		pushedHere: Boolean
	) {
		// An element that does not exist for a row that is gone needs nothing; every other case
		// executes one spec with no device command.
		if (fresh == null && element.unid == null) {
			// nothing to settle
			return
		}
		z9.db.DbFacade.beginTransactionIfNotActive(session)
		val tracker = doorState.syncStateTracker
		val syncOp = if (fresh == null) {
			SyncUpdateSpec.buildDelete(CredHolder::class.java, element.objUnid)
		} else {
			SyncUpdateSpec.buildUpdate(
				fresh,
				if (pushedHere) credHolderPushedHereTag(fresh.unid!!.toInt()) else null,
				null
			)
		}
		tracker.execute(session, syncOp)
	}

	// Sets or clears this pin's pushed-here tag on its CredHolder element, keeping the element's
	// other fields.
	private fun setCredHolderElementPushedHere(
		doorState: DoorState,
		session: Session,
		pin: Int,
		pushedHere: Boolean
	) {
		// Keeps objTag, objVersion and remoteExtra of the element; returns early when there is
		// nothing to set or the tag already matches, and creates a missing element with version
		// -1.
		val element = doorState.syncStateTracker.getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, pin)
		val wantedTag = if (pushedHere) credHolderPushedHereTag(pin) else null
		if ((element == null && !pushedHere) || element?.remoteTag == wantedTag) return  // nothing to set or clear
		z9.db.DbFacade.beginTransactionIfNotActive(session)
		doorState.syncStateTracker.execute(session, SyncUpdateSpec.buildUpdate(
			SyncObjType.CRED_HOLDER, pin, element?.objTag, element?.objVersion ?: -1, wantedTag, element?.remoteExtra
		))
	}

	// True if any CRED element on this door carries an MCU tag for this pin.
	private fun credElementTracksPin(doorState: DoorState, session: Session, pin: Int): Boolean =
		doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.CRED).any {
			// Scans every CRED element of the door, so its cost grows with the number of synced
			// credentials.
			parseMulCardCredRemoteTag(it.remoteTag)?.first == pin
		}

	// Builds the device-delete command for a delete task from the element's remote tag, releasing
	// the slot for slot-allocated types.
	private fun domain2ApiDelete(
		doorState: DoorState,
		oSyncTaskElement: ApiSyncTaskElement,
		session: Session
	) {
		// Every branch reads the element's remote tag; a null result leaves apiDelete null, and
		// such a task sends nothing.
		val remoteTag = oSyncTaskElement.syncStateElement.remoteTag
		oSyncTaskElement.apiDelete = when (oSyncTaskElement.syncObjType) {
			SyncObjType.SCHED -> {
				// The slot comes from the remote tag rather than the in-memory map, so it is right
				// even after the DoorState was rebuilt; the map entry is released as the delete is
				// built.
				val slot = doorState.timezoneSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					doorState.timezoneSlotMap.removeSchedule(oSyncTaskElement.objUnid)
					TimeZoneDelete(slot)
				} else {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: SCHED has no valid remoteTag: " + remoteTag)
					null
				}
			}
			SyncObjType.HOL -> {
				if (remoteTag == null) {
					logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL has no remoteTag")
					null
				} else {
					// Example: tag "101:1,101:2,205:1" gives deletes for dates 101 and 205; a date
					// listed under two holiday types is deleted once.
					val dates = parseHolidayRemoteTag(remoteTag)
					if (dates.isNotEmpty()) {
						val uniqueDates = dates.map { it.first }.distinct()
						logger.info(doorState.logPrefix + "domain2ApiDelete: HOL deleting " + uniqueDates.size + " holiday dates for unid=" + oSyncTaskElement.objUnid)
						uniqueDates.map { HolidayDelete(it) }
					} else {
						logger.warn(doorState.logPrefix + "domain2ApiDelete: HOL has no valid dates in remoteTag: " + remoteTag)
						null
					}
				}
			}
			SyncObjType.HOL_TYPE -> {
				// Holiday types have no device record of their own; only the slot is freed for
				// reuse.
				val slot = doorState.holTypeSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					doorState.holTypeSlotMap.removeHolType(oSyncTaskElement.objUnid)
					logger.info(doorState.logPrefix + "domain2ApiDelete: HOL_TYPE removed slot " + slot + " for unid=" + oSyncTaskElement.objUnid)
				} else logger.debug(doorState.logPrefix + "domain2ApiDelete: HOL_TYPE has no valid remoteTag: " + remoteTag)
				// Only the slot is released; no device command.
				null
			}
			SyncObjType.BIO_SAMPLE_DATA -> {
				// Delete derived from the bio element's remote tag; null when the tag is unusable.
				val opDelete = PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(oSyncTaskElement.syncStateElement))
				opDelete ?: run {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: BIO_SAMPLE_DATA has no usable remoteTag: " + remoteTag)
					null
				}
			}
			SyncObjType.DATA_FORMAT -> {
				// Slot from the task's remote tag.
				val slot = doorState.dataFormatSlotMap.parseRemoteTag(remoteTag)
				if (slot != null) {
					// The slot is freed as the delete is built, before the device acknowledges it.
					doorState.dataFormatSlotMap.removeFormat(oSyncTaskElement.objUnid)
					WGFormatDelete(slot)
				} else {
					logger.warn(doorState.logPrefix + "domain2ApiDelete: DATA_FORMAT has no valid remoteTag: " + remoteTag)
					null
				}
			}
			else -> null
		}
		if (oSyncTaskElement.apiDelete == null) logger.warn(doorState.logPrefix + "domain2ApiDelete: TODO: " + oSyncTaskElement.syncObjType + " for remoteTag=" + remoteTag)
	}

  /**
   * Reacts to a change of a [Priv] object on the system: the credentials and the credential-less
   * credHolders bound to it, directly or through a role, are set to an impossible version so they
   * are re-pushed, then the change itself is applied.
   */
  private fun applyPrivChange(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    oRaw: Any?,
  ) {
    // Opened up front because session.update on the elements below needs a transaction.
    DbFacade.beginTransactionIfNotActive(session)
    if ((oRaw != null) && doorState.syncStateTracker.passesFilters(oRaw)) {
      // Roles containing the priv pass it on to everything bound to the role, so the role's
      // bindings are scanned together with the priv's own.
      val priv = oRaw as Priv

      // The credential's access rights depend on the priv — set its version impossible
      // This means force a resync of the affected creds
      //
      // @formatter:off
      val rolesIncludingPriv: List<Priv> =
        (session.createCriteria(RolePrivBinding::class.java)
          .add(Restrictions.eq("priv", priv)).list() as List<RolePrivBinding>).mapNotNull { it.role }
      // @formatter:on

      // All creds related to this priv
      //
      val credUnids = HashSet<Int>()
      // Creds bound directly, and every cred of a holder bound to the priv or a containing role,
      // are collected; duplicates collapse in the set.
      for (p in listOf(priv) + rolesIncludingPriv) {
        p.credPrivBindings.forEach { binding -> binding.cred?.let { c -> credUnids.add(c.unid) } }
        p.credHolderPrivBindings.forEach { binding ->
          binding.credHolder?.creds?.forEach { c -> credUnids.add(c.unid) }
        }
      }

      // CredHolders bound to this priv that have no creds are resynced as well.

      val credlessHolderUnids = HashSet<Int>()
      // Holders without creds are device users of their own in multi-card mode, so they are
      // rewound too.
      for (p in listOf(priv) + rolesIncludingPriv) {
        for (chBinding in p.credHolderPrivBindings) {
          val ch = chBinding.credHolder ?: continue
          if (ch.creds.isEmpty()) credlessHolderUnids.add(ch.unid)
        }
      }

      // Mark the credentials and credHolders to be resynced
      //
      var rewound = 0

      for (cardHolderUnid in credlessHolderUnids) {
        val chElem = doorState.syncStateTracker
          .getPrimarySyncStateElement(session, SyncObjType.CRED_HOLDER, cardHolderUnid)
          ?: continue

        // Setting objVersion to -1 makes the stored version differ from any real one, so the
        // element is seen as changed and pushed again on a later poll; elements already at -1 are
        // not counted twice.
        if (chElem.objVersion == -1) continue
        chElem.objVersion = -1
        session.update(chElem)
        rewound++
      }


      for (credUnid in credUnids) {
        val pinElem = doorState.syncStateTracker
          .getPrimarySyncStateElement(session, SyncObjType.CRED, credUnid)
          ?: continue
        if (pinElem.objVersion == -1) continue
        pinElem.objVersion = -1
        session.update(pinElem)
        rewound++
      }


      if (rewound > 0) {
        logger.info(
          doorState.logPrefix +
          "applyPrivChange: ${PrivRef(priv)} changed; re-pushing the $rewound credential(s) and credential-less credHolder(s) bound to it")
      }

      // The priv's own element is updated after the rewinds; a missing or filtered priv deletes it
      // instead. No command is sent for the priv.
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildUpdate(priv, null, null)
      )
    } else {
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildDelete(Priv::class.java, element.objUnid)
      )
    }
  }


  /**
   * Reacts to a change of a [DataLayout] object on the system: every data format element of the
   * door is set to an impossible version so it is re-evaluated, then the change itself is applied.
   */
  private fun applyDataLayoutChange(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    oRaw: Any? /* Layout or null*/
  ) {
    // Every DATA_FORMAT element is rewound so each format is reconsidered against the changed
    // layout on a later poll.
    DbFacade.beginTransactionIfNotActive(session)

    // Force a resync of the device data format and any existing data on the device
    //
    var rewound = 0
    for (df in doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.DATA_FORMAT)) {
      if (df.objVersion == -1) continue
      df.objVersion = -1
      session.update(df)
      rewound++
    }

    if (rewound > 0) {
      logger.info(
        doorState.logPrefix +
        "applyDataLayoutChange: DataLayout unid=${element.objUnid} changed; re-evaluating $rewound data format(s)")
    }

    if ((oRaw != null) && doorState.syncStateTracker.passesFilters(oRaw)) {
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildUpdate(oRaw as IntUnique, null, null)
      )
    } else {
      doorState.syncStateTracker.execute(
        session,
        SyncUpdateSpec.buildDelete(DataLayout::class.java, element.objUnid)
      )
    }
  }


  // Turns a credential that no longer belongs on the door into device work: either one task whose
  // apiDelete is the CredRevocation, or only spec executed on the sync state. An element that
  // never existed is ignored; one already tagged "REVOKED", a second full revocation of the same
  // pin in this batch, a card-less per-card revocation and a card still carried elsewhere are
  // settled without a command.
  private fun addCredRevocation(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    pojoClass: Class<Any>,
    cred: Cred?,
    spec: SyncUpdateSpec,
    revokedPinsThisBatch: MutableSet<Int>,
    taskElements: MutableList<ApiSyncTaskElement>,
  ) {
    // Elements without a unid are skipped
    if (element.unid == null) return

    // A credential already revoked on this door is only applied to the sync state
    //
    val alreadyRevoked = element.remoteTag == "REVOKED"
    // rev is null both for an element already tagged REVOKED and when the device user cannot be
    // named; the two are told apart at the warning below.
    val rev = if (alreadyRevoked) null else buildCredRevocation(doorState, session, element, cred)
    // Per-card revocations always go through; a full user delete goes through only the first time
    // its pin is seen in the batch.
    if (rev != null && (rev.perCardOnly || revokedPinsThisBatch.add(rev.pin))) {
      // A holder that keeps access only through its own grant is marked pushed-here, so later
      // holder changes treat it as a device user of its own; a full delete clears that mark.
      if (rev.keptByCredHolderGrant) setCredHolderElementPushedHere(doorState, session, rev.pin, true)
      else if (!rev.perCardOnly) setCredHolderElementPushedHere(doorState, session, rev.pin, false)

      // @formatter:off
      if (rev.perCardOnly && (rev.cardNoHex == null)) {
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
          "door, but it carries no card and device user ${rev.pin} keeps access through another credential; " +
          "nothing to send")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return
      }
      // A card also carried by another valid, door-opening credential of the same holder stays on
      // the device, so only the sync state moves.
      if (rev.cardStillCarriedBy != null) {
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
            "door, but card ${rev.cardNoHex} of device user ${rev.pin} is also carried by " +
            "credential ${rev.cardStillCarriedBy}, which does; leaving the card as it is")
        DbFacade.beginTransactionIfNotActive(session)
        doorState.syncStateTracker.execute(session, spec)
        return
      }
      if (rev.perCardOnly)
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
          "door; marking card ${rev.cardNoHex} of device user ${rev.pin} lost")
      else
        logger.info(doorState.logPrefix + "addCredRevocation: credential ${element.objUnid} no longer opens this " +
               "door; deleting device user ${rev.pin} and ${rev.bioElements.size} biometric(s)")
      // @formatter:on

      taskElements +=
        ApiSyncTaskElement(
          element,
          objType = SyncObjType.CRED,
          pojoClass = pojoClass,
          objUnid = element.objUnid,
          pojo = cred,
          spec
        ).also { it.apiDelete = rev }

      return
    }

    if (rev == null && !alreadyRevoked) {
      logger.warn(
        doorState.logPrefix + "addCredRevocation: cannot tell which device user " +
        "credential ${element.objUnid} was pushed as (remoteTag=${element.remoteTag}); " +
        "a door resync reconciles the device user table")
    }

    // Nothing to send: the change is only applied to the sync state
    //
    DbFacade.beginTransactionIfNotActive(session)
    doorState.syncStateTracker.execute(session, spec)
  }


  /**
   * Works out what revoking the credential of [element] on this door takes.
   * @return null when the device user the credential was pushed as cannot be told
   */
  private fun buildCredRevocation(
    doorState: DoorState,
    session: Session,
    element: SyncStateElement,
    cred: Cred?,
  ): CredRevocation? {

    // Single card user mode: the device user is the credential itself
    //
    if (!MULTI_CARD_USER_MODE_ENABLED) {
      // Single-card mode: the device user is the credential itself, so revocation deletes that
      // user and every biometric whose tag carries its pin.
      return CredRevocation(
        pin = element.objUnid, cardNoHex = null, perCardOnly = false,
        bioElements = bioElementsForPin(doorState, session, element.objUnid))
    }


    // Identify the device user first from the parsed remoteTag, falling back to the
    // credential's credHolder when there is no tag.
    //
    val parsed = parseMulCardCredRemoteTag(element.remoteTag)

    // The pin comes from the element's MCU tag, else from the credential's holder; with neither
    // the user cannot be named and null is returned.
    val unid  = parsed?.first
      ?: (cred?.credHolder?.unid
        ?: // without a tag or a credHolder the device user is unknown
        return null)

    // The card number is lowercase hex; e.g. credNum 6699 gives "1a2b", matching the MCU tag
    // format.
    val cardNoHex = if (parsed != null) parsed.second else cred?.cardPin?.credNum?.toString(16)

    val credHolder = session.get(CredHolder::class.java, unid)

    // When the holder still opens the door without this credential, only this card comes off the
    // device user; otherwise the whole user goes.
    if (credHolder != null && credHolderOpensDoor(doorState, credHolder, excludingCredUnid = element.objUnid)) {
      // keptByGrant is true when this was the holder's only credential, so access continues
      // through the holder's own grant.
      val keptByGrant = credHolder.creds.none { it.unid != element.objUnid }

      // A credential without a card leaves nothing per-card to do.
      if (cardNoHex == null) {
        return CredRevocation(
          pin = unid, cardNoHex = null, perCardOnly = true, bioElements = emptyList(),
          keptByCredHolderGrant = keptByGrant)
      }

      // The card is only actually ended when no other (still-valid) credential of the same
      // holder that opens the door carries it.
      val otherCarrier = credHolder.creds
        .firstOrNull {
          (it.unid != element.objUnid) &&
          ((it.cardPin?.credNum?.toString(16)).equals(cardNoHex, ignoreCase = true)) &&
          doorState.domain2ZkOmni.getCredValidity(it) && credOpensDoor(doorState, it)
        }
        ?.unid
      // The other carrier is looked up with a case-insensitive card comparison, so "1A2B" and
      // "1a2b" count as one card; a null carrier means the card is marked lost on the device.
      return CredRevocation(
        pin = unid, cardNoHex = cardNoHex, perCardOnly = true, bioElements = emptyList(),
        cardStillCarriedBy = otherCarrier, keptByCredHolderGrant = keptByGrant)
    }

    // No other credential opens the door: the whole device user and every biometric tagged with
    // its pin go.
    return CredRevocation(
      pin = unid, cardNoHex = null, perCardOnly = false, bioElements = bioElementsForPin(doorState, session, unid))
  }


  /**
   * Appends the delete commands of a credential revocation:
   * - per card only: a [MulCardUser] update for the ended card.
   * - otherwise: the device user delete followed by one delete per biometric.
   */
  private fun addCredRevocationCommands(
    doorState: DoorState,
    commandBuilder: CommandBuilder,
    revocation: CredRevocation,
    credSpec: SyncUpdateSpec
  ) {
    // The sync update spec of each command, by command id
    val acks = linkedMapOf<Int, SyncUpdateSpec>()


    // Per card only: update the ended card
    //
    if (revocation.perCardOnly) {
      // Per-card revocation sends one MulCardUser update for that card, acknowledged with the
      // credential's spec.
      val cmd = commandBuilder.update(MulCardUser(revocation.pin, revocation.cardNoHex!!, 1, 1, null, null, null))

      acks[cmd.commandId] = credSpec
    } else {
      // The biometrics of the device user that can be deleted, each with its delete

      val bioDeletes = revocation.bioElements.mapNotNull { e ->
        PinRevocation.bioDeleteForRemoteTag(bioRemoteTagOf(e))?.let { e to it }
      }

      // Delete the device user and its biometrics
      //
      val commands = PinRevocation.deleteUser(commandBuilder, revocation.pin, MULTI_CARD_USER_MODE_ENABLED, bioDeletes.map { (_, tag) -> tag })
      // Biometrics whose tag gives no delete are left out. deleteUser returns the user delete
      // first and then one command per bio delete in order; with two bio deletes index 0 gets
      // credSpec and indexes 1 and 2 get the delete specs of the first and second bio element, so
      // each ack settles its own element.
      commands.forEachIndexed { index, cmd ->
        // The commands after the first one map one to one onto bioDeletes
        val bioIndex = index - 1

        val spec =
          if (bioIndex in bioDeletes.indices) {
            val (e, _) = bioDeletes[bioIndex]
            SyncUpdateSpec.buildDelete(BioSampleData::class.java, e.objUnid)
          } else credSpec

        acks[cmd.commandId] = spec
      }
    }

    // Registered under the same lock doHandleDeviceCmd uses to take specs off the map.
    synchronized(doorState.syncUpdateSpecsByCommandId) { doorState.syncUpdateSpecsByCommandId.putAll(acks) }
  }

	/**
	 * Whether a credential should open this door: it must pass the sync filters, have a credential
	 * number of at most 64 bits, and be granted access to the door.
	 */
	private fun credOpensDoor(doorState: DoorState, cred: Cred): Boolean {
		// A credential the tracker or the account, partition and device filters exclude never
		// opens the door.
		if (!doorState.syncStateTracker.passesFilters(cred) || skipDueToFilter(doorState, cred)) return false
		// credential numbers wider than 64 bits are not loaded onto the device
		val credNum = cred.cardPin?.credNum
		// Numbers up to 64 bits pass; e.g. 2^64 has bitLength 65 and is refused, while 2^64-1 has
		// 64 and passes.
		if (credNum != null && credNum.bitLength() > java.lang.Long.SIZE) return false
		return doorState.domain2ZkOmni.grantsDoorAccess(cred)
	}

	/**
	 * Whether a device user should open this door.
	 *
	 * In per-Cred mode, the user is one credential, and this is just [credOpensDoor].
	 *
	 * In multi-card mode the user is the credential's CredHolder, which opens the door if any of
	 * its credentials does.
	 */
	private fun deviceUserOpensDoor(doorState: DoorState, cred: Cred): Boolean {
		// In multi-card mode a credential without a holder never opens the door.
		if (!MULTI_CARD_USER_MODE_ENABLED) return credOpensDoor(doorState, cred)
		val credHolder = cred.credHolder ?: return false
		return credHolderOpensDoor(doorState, credHolder)
	}

	/**
	 * Whether a CredHolder should open this door: any of its credentials other than
	 * [excludingCredUnid] opens it, or, when it has no such credential, the holder itself passes
	 * the filters and is granted access.
	 */
	private fun credHolderOpensDoor(
		doorState: DoorState,
		credHolder: CredHolder,
		excludingCredUnid: Int? = null
	): Boolean {
		// Only when the holder has no other credentials does its own grant decide; with even one
		// other credential the result depends solely on those credentials.
		val wildCreds = credHolder.creds.filter { it.unid != excludingCredUnid }
		if (wildCreds.isEmpty()) {
			return doorState.syncStateTracker.passesFilters(credHolder)
					&& !skipDueToFilter(doorState, credHolder)
					&& doorState.domain2ZkOmni.credHolderGrantsDoorAccess(credHolder)
		}
		return wildCreds.any { credOpensDoor(doorState, it) }
	}

	/**
	 * Whether the device user with this pin is still authorized on this door, looked up in the
	 * current database; a user whose CredHolder or Cred no longer exists is not authorized.
	 */
	private fun deviceUserAuthorized(doorState: DoorState, session: Session, pin: Int): Boolean {
		// The rows are read fresh through the session, so a deleted holder or credential counts as
		// not authorized and its device user becomes removable.
		return if (MULTI_CARD_USER_MODE_ENABLED) {
			val holder = session.get(CredHolder::class.java, pin) ?: return false
			credHolderOpensDoor(doorState, holder)
		} else {
			val cred = session.get(Cred::class.java, pin) ?: return false
			credOpensDoor(doorState, cred)
		}
	}

	/**
	 * Every sync state element of a biometric row whose remote tag belongs to this pin.
	 */
	private fun bioElementsForPin(doorState: DoorState, session: Session, pin: Int): List<SyncStateElement> {
		// Scans all bio elements of the door and keeps those whose tag names this pin.
		return doorState.syncStateTracker.getSyncStateElements_AllForType(session, SyncObjType.BIO_SAMPLE_DATA)
				.filter { PinRevocation.pinOfBioRemoteTag(bioRemoteTagOf(it)) == pin }
	}

	/** The element's remote tag, or its remote extra when it has none. */
	private fun bioRemoteTagOf(element: SyncStateElement) = element.remoteTag ?: element.remoteExtra

	/**
	 * The tracker of the device pins this driver has pushed to this door, opened on first use and
	 * kept on the door state.
	 */
	private fun pushedPinsTracker(doorState: DoorState, session: Session): SyncStateTracker {
		// Created once per DoorState and keyed by "serialNumber:<externalId>", a different key
		// from the main tracker's, so the pushed-pin records sit apart from the door's ordinary
		// elements.
		var tracker = doorState.pushedPinsTracker
		if (tracker != null) return tracker
		tracker = SyncStateTracker(
			SyncDestinationType.DEV, "serialNumber:${doorState.doorRef.externalId}",
			doorState.accountUnid, syncStateTrackerDevPlatform,
			doorState.logPrefix
		)
		tracker.open(session)
		doorState.pushedPinsTracker = tracker
		return tracker
	}

	/**
	 * The sync object type of a device pin: CredHolder in multi-card mode, otherwise Cred.
	 */
	private fun devicePinObjType(): SyncObjType =
		if (MULTI_CARD_USER_MODE_ENABLED) SyncObjType.CRED_HOLDER else SyncObjType.CRED

	/**
	 * Records a pin pushed to this door, unless it is already tracked.
	 */
	private fun recordPushedPin(doorState: DoorState, session: Session, pin: Int) {
		// Only the first push of a pin is recorded, at version 0; later pushes find the element
		// and return.
		val tracker = pushedPinsTracker(doorState, session)
		if (tracker.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null) return
		DbFacade.beginTransactionIfNotActive(session)
		tracker.execute(
			session,
			SyncUpdateSpec.buildUpdate(devicePinObjType(), pin, null, 0, null, null)
		)
	}

	/**
	 * Whether biometric data must be skipped because its credential is disabled or expired, or its
	 * device user does not open this door.
	 */
	private fun skipBioWithoutDeviceAccess(doorState: DoorState, obj: Any?): Boolean {
		// Only BioSampleData with a credential is ever skipped: the credential must be valid and
		// its device user must open the door, otherwise the biometric is not pushed.
		val bio = obj as? BioSampleData ?: return false
		val cred = bio.sample?.cred
		if (cred != null) {
			if (doorState.domain2ZkOmni.getCredValidity(cred) && deviceUserOpensDoor(doorState, cred)) return false
			if (logger.isDebugEnabled) {
				logger.debug(
					"${doorState.logPrefix}skipBioWithoutDeviceAccess: BioSampleData ${bio.unid}: its " +
					"credential is disabled or expired, or its device user has no access to this door"
				)
			}
			return true
		}
		// biometric data without a credential is not skipped
		return false
	}

	/**
	 * For a disabled or expired credential, adds deletes of its synced biometric data to
	 * [taskElements]; a device row still held by another live biometric is left on the device.
	 */
	private fun addBioDeletesForInvalidCred(
		doorState: DoorState, session: Session, cred: Cred, taskElements: MutableList<ApiSyncTaskElement>
	) {
		// Does nothing for a valid credential. For each synced biometric it either settles a
		// shared device row or builds a delete from the remote tag; only tasks that got a delete
		// are added.
		if (doorState.domain2ZkOmni.getCredValidity(cred)) return
		@Suppress("UNCHECKED_CAST")
		val doTypeClass = BioSampleData::class.java as Class<Any>
		val owned = cred.bioSamples.mapNotNull { it.data }
		for (bio in owned) {
			val element = doorState.syncStateTracker
				.getPrimarySyncStateElement(session, SyncObjType.BIO_SAMPLE_DATA, bio.unid) ?: continue
			// a device row still held by another live biometric stays on the device
			if (settleBioDeleteSharingDeviceRow(doorState, session, element)) continue
			val element0 = ApiSyncTaskElement(
				element, SyncObjType.BIO_SAMPLE_DATA, doTypeClass, element.objUnid, null,
				SyncUpdateSpec.buildDelete(doTypeClass, element.objUnid)
			)
			domain2ApiDelete(doorState, element0, session)
			if (element0.apiDelete != null) {
				logger.info(
					"${doorState.logPrefix}addBioDeletesForInvalidCred: credential ${cred.unid} is disabled " +
					"or expired; deleting biometric ${bioRemoteTagOf(element)} from the device"
				)
				taskElements.add(element0)
			}
		}
	}

	/**
	 * Another biometric of the same device user that still belongs on this door and maps to the
	 * same device row as [element], if any.
	 */
	private fun liveBioSharingDeviceRow(
		doorState: DoorState, session: Session, element: SyncStateElement
	): BioSampleData? {
		// Two biometrics map to one device row when their remote tags match, e.g. face samples on
		// two credentials of holder 42 both tagged "BIO:42:9". The first other sample that is
		// still eligible for this door and has the same tag is returned.
		val tag = bioRemoteTagOf(element) ?: return null
		val pin = PinRevocation.pinOfBioRemoteTag(tag) ?: return null
		val wildCreds = if (MULTI_CARD_USER_MODE_ENABLED)
			session.get(CredHolder::class.java, pin)?.creds ?: emptySet()
		else listOfNotNull(session.get(Cred::class.java, pin))
		return wildCreds.asSequence()
			.flatMap { wild -> wild.bioSamples.asSequence() }
			.mapNotNull { it.data }
			.firstOrNull { other ->
				other.unid != element.objUnid
					&& doorState.syncStateTracker.passesFilters(other)
					&& !skipDueToFilter(doorState, other)
					&& !skipBioWithoutDeviceAccess(doorState, other)
					&& buildBioSampleDataRemoteTag(other) == tag
			}
	}

	/**
	 * When the element's device row is still held by a live biometric, drops only the element from
	 * the sync state and leaves the row on the device; returns whether it did so.
	 */
	private fun settleBioDeleteSharingDeviceRow(
		doorState: DoorState, session: Session, element: SyncStateElement
	): Boolean {
		// An element that does not exist cannot be settled, so false sends the caller down its
		// normal delete path.
		if (element.unid == null) return false
		val other = liveBioSharingDeviceRow(doorState, session, element) ?: return false
		logger.info(
			"${doorState.logPrefix}settleBioDeleteSharingDeviceRow: BioSampleData ${element.objUnid} " +
			"is coming off this door, but its device row ${bioRemoteTagOf(element)} holds " +
			"BioSampleData ${other.unid}, which stays; leaving the row on the device"
		)
		// Deleting only the element keeps the row on the device for the live sample that shares
		// it.
		DbFacade.beginTransactionIfNotActive(session)
		doorState.syncStateTracker
			.execute(session, SyncUpdateSpec.buildDelete(BioSampleData::class.java, element.objUnid))
		return true
	}

	/**
	 * Handles a queried device table. For the user table, queues device-side deletes of the users
	 * this driver pushed that the door no longer authorizes; other tables are ignored.
	 */
	private fun doHandlePostQueryData_TableData(ctx: Context, session: Session, doorState: DoorState, logPrefix: String, tableName: String?) {
		// Handles the reply to the user-table query; other tables are acknowledged and ignored.
		// Only pins this driver recorded as pushed and the door no longer authorizes are deleted;
		// users added by others stay. Example: rows for pins 5, 6 and 7, pushed pins 5 and 6, pin
		// 6 no longer authorized: only 6 is deleted, with its biometrics.
		val body = ctx.body()
		val fileSize = body.length
		if (tableName != "user") {
			logger.warn("${logPrefix}doHandlePostQueryData_TableData: table $tableName was not queried by this driver; ignoring $fileSize bytes")
			ctx.status(200).result("OK")
			return
		}

		val rows = PinRevocation.parseDeviceUserRows(body)
		// the pins this driver has sent this door
		val pushedPins = pushedPinsTracker(doorState, session)
		val toRemove = PinRevocation.pinsToRemove(
			rows,
			{ pin -> pushedPins.getPrimarySyncStateElement(session, devicePinObjType(), pin) != null },
			{ pin -> deviceUserAuthorized(doorState, session, pin) }
		)

		logger.info(
			"${logPrefix}doHandlePostQueryData_TableData: package ${ctx.queryParam("packidx")}/${ctx.queryParam("packcnt")} " +
			"holds ${rows.size} device user(s); removing the ${toRemove.size} this driver pushed that the door no longer authorizes: $toRemove"
		)

		if (!toRemove.isEmpty()) {
			val cb = CommandBuilder(doorState.commandId, logPrefix)
			// These deletes are not tied to any sync state, so their ids are marked untracked and
			// their acks are not logged as unmatched.
			for (pin in toRemove) PinRevocation.deleteUser(
				cb, pin, MULTI_CARD_USER_MODE_ENABLED,
				PinRevocation.untrackedBioDeletes(pin)
			)
			// these commands are not tracked in the sync state
			for (cmd in cb.commands) doorState.untrackedCommandIds().add(cmd.commandId)
			// Appended rather than replaced, so a table split over several packages collects all
			// its deletes in one pending batch.
			doorState.pendingReconcileCommands = (doorState.pendingReconcileCommands ?: "") + cb.build()
			doorState.commandId = cb.commandId
		}

		// The reply echoes the number of rows in this package.
		ctx.status(200).result("user=${rows.size}")
	}

	/**
	 * Reports, once per device serial number and requested mode, a device asking for a protocol
	 * mode this driver does not implement, and saves an Evt when the door is known.
	 */
	private fun reportUnsupportedProtocolMode(
		session: Session, door: Door?, logPrefix: String, serialNumber: String, deviceType: String,
		pushVer: String?, context: String
	) {
		// The dedup key is the serial number with its last requested mode: repeats of the same
		// mode are silent, a different mode is reported again.
		synchronized(unsupportedModeReported) {
			if (unsupportedModeReported[serialNumber] == deviceType) {
				return
			}
			unsupportedModeReported[serialNumber] = deviceType
		}
		logger.warn(
			"$logPrefix$context: SN=$serialNumber asked for DeviceType=$deviceType pushver=$pushVer, but this driver only " +
			"implements the access-control push protocol (DeviceType=$DEVICE_TYPE_ACC); refusing the session"
		)
		// Without a Door there is nothing to attach an event to, so only the warning is logged.
		if (door == null) return
		try {
			dbFacade.saveEvt(
				logPrefix, session,
				EvtBuilder(EvtCode.EXTERNAL)
					.evtDevRef(EvtDevRef(door))
					.data(
						"Omni device requested unsupported protocol mode DeviceType=$deviceType" +
						(if (pushVer == null) "" else " pushver=$pushVer") +
						"; this driver requires DeviceType=$DEVICE_TYPE_ACC. The device will not sync until it " +
						"completes the access-control handshake."
					)
			)
		} catch (ex: Exception) {
			logger.warn("${logPrefix}reportUnsupportedProtocolMode: could not save the Evt: $ex", ex)
		}
	}

	private fun zkOmniReturnCodeText(returnValue: Int): String {
		// Adds a short reading to the return codes this driver knows; any other code is shown as a
		// bare number.
		return when (returnValue) {
			-1004 -> "return=$returnValue (record rejected: malformed, or references a row the device does not have)"
			-629 -> "return=$returnValue (incorrect table name)"
			-30 -> "return=$returnValue (biometric data rejected)"
			else -> "return=$returnValue"
		}
	}

	/**
	 * Saves an Evt telling that the device kept rejecting a record and it is no longer re-sent.
	 */
	private fun raiseRejectionParkedEvt(
		session: Session, door: Door, doorState: DoorState, logPrefix: String, spec: SyncUpdateSpec,
		returnValue: Int
	) {
		// A failure to save the event is only logged, so it does not stop the acknowledgement
		// processing around it.
		try {
			dbFacade.saveEvt(
				logPrefix, session,
				EvtBuilder(EvtCode.EXTERNAL)
					.evtDevRef(EvtDevRef(door))
					.data(
						"Omni device rejected ${spec.objType} ${spec.objUnid} with " +
						"${zkOmniReturnCodeText(returnValue)} after $MAX_REJECTED_ATTEMPTS " +
						"attempts; it will not be re-sent until it changes or the door is resynced"
					)
			)
		} catch (ex: Exception) {
			logger.warn("${logPrefix}raiseRejectionParkedEvt: could not save the Evt: $ex", ex)
		}
	}

    // Gives a schedule not yet on the device a timezone slot. A slot already recorded in the
    // schedule's element is reused; otherwise the next free slot is claimed and an element with
    // that slot and the placeholder version is written at once, so the schedule still counts as
    // changed and its later push keeps the same slot. Example: slots 1 to 3 taken, the first call
    // claims 4 and a repeat call reads 4 back from the tag.
    private fun resolveSlotForUnpushedSched(doorState: DoorState, sched: Sched, session: Session): Int {
        val slotMap = doorState.timezoneSlotMap
        val syncTrackerState_unpushed: SyncStateTracker = doorState.syncStateTracker

        // If the sched's SyncStateElement already persisted a slot, reuse it so the device-side
        // placeholder stays addressed by the same slot.
        val slotFromSsForSched = slotMap.parseRemoteTag(
                syncTrackerState_unpushed.getSyncStateElement_MatchingObjUnid(session, SyncObjType.SCHED, sched.unid)?.remoteTag)
        if (slotFromSsForSched != null) {
            slotMap.assignSlot(slotFromSsForSched, sched.unid)
            return slotFromSsForSched
        }

        val slot: Int
        try {
            slot = slotMap.assignNextSlot(sched.unid)
        } catch (e: MaxTimezoneSlotException) {
            // No free slot: skip this object instead of aborting the whole sync.
            logger.warn(doorState.logPrefix + "resolveSlotForUnpushedSched: " + e.message)

            throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
        }

        logger.info(doorState.logPrefix + "resolveSlotForUnpushedSched: sched " + sched.unid +
                " has no device timezone record yet; claiming slot " + slot + " for it so the credential" +
                " is denied rather than granted 24/7, and is corrected in place once the schedule syncs")

        // Persist the remote tag so the next call for this sched parses back to the same slot
        // (via the early-out path above) instead of claiming the next one.
        doorState.syncStateTracker.execute(session,
                SyncUpdateSpec.buildUpdate(SyncObjType.SCHED, sched.unid, null, SCHED_PLACEHOLDER_OBJ_VERSION,
                        doorState.timezoneSlotMap.createRemoteTag(slot), null))

        return slot
    }

    // Converts one changed object into its device record in taskElement.apiUpdate and fixes the
    // remote tag the ack will record. Slot types reuse the slot in their existing tag or claim the
    // next free one; running out of slots becomes SkipDomainObjectException, so only that object
    // is skipped. A null apiUpdate produces no command.
    private fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement,
            session: Session, seenMulCardCredHolderUnids: MutableSet<Int>,
            seenMulCardMainCardHolderUnids: MutableSet<Int>) {
        val domain2ZkOmni = doorState.domain2ZkOmni!!
        val apiUpdate: Any?
        when (taskElement.syncObjType) {
            // Holiday types only get a slot, which holidays and schedules then reference; nothing
            // is sent for them.
            SyncObjType.HOL_TYPE -> {
                val holType = taskElement.obj as HolType
                var holTypeSlot = doorState.holTypeSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                if (holTypeSlot != null) {
                    doorState.holTypeSlotMap.assignSlot(holTypeSlot, holType.unid)
                } else {
                    try {
                        holTypeSlot = doorState.holTypeSlotMap.assignNextSlot(holType.unid)
                        taskElement.syncUpdateSpec?.remoteTag =
                                doorState.holTypeSlotMap.createRemoteTag(holTypeSlot)
                    } catch (e: MaxHolTypeSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max holiday type slots exceeded")
                    }
                }
                logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL_TYPE assigned slot "
                        + holTypeSlot + " for unid=" + holType.unid)
                apiUpdate = null
            }
            SyncObjType.HOL -> {
                val hol = taskElement.obj as Hol
                var holidays: List<Holiday>? = null
                try {
                    // The remote tag lists every generated holiday, so a later delete can remove
                    // each date; a skipped Hol leaves apiUpdate null.
                    holidays = domain2ZkOmni.toHolidays(hol, doorState.holTypeSlotMap)
                    val remoteTag = createHolidayRemoteTag(holidays)
                    taskElement.syncUpdateSpec?.remoteTag = remoteTag
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL generated "
                            + holidays.size + " holiday records for unid=" + hol.unid)
                } catch (e: SkipDomainObjectException) {
                    holidays = null
                    logger.info(doorState.logPrefix + "domain2ApiUpdate: HOL skipped for unid=" + hol.unid + ": " + e.message)
                }
                apiUpdate = holidays
            }
            SyncObjType.SCHED -> {
                val sched = taskElement.obj as Sched
                var timezoneId = doorState.timezoneSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                if (timezoneId != null) {
                    doorState.timezoneSlotMap.assignSlot(timezoneId, sched.unid)
                    taskElement.syncUpdateSpec?.remoteTag = taskElement.syncStateElement.remoteTag
                } else {
                    try {
                        timezoneId = doorState.timezoneSlotMap.assignNextSlot(sched.unid)
                        taskElement.syncUpdateSpec?.remoteTag =
                                doorState.timezoneSlotMap.createRemoteTag(timezoneId)
                    } catch (e: MaxTimezoneSlotException) {
                        logger.warn(doorState.logPrefix + "domain2ApiUpdate: SCHED: " + e.message)
                        throw SkipDomainObjectException(e.message ?: "Max timezone slots exceeded")
                    }
                }
                apiUpdate = domain2ZkOmni.toTimeZone(sched, timezoneId, doorState.holTypeSlotMap)
            }
            SyncObjType.CRED -> {
                val cred = taskElement.obj as Cred
                // A credential without schedule uses timezone 1; with a schedule it takes that
                // schedule's slot, claiming a placeholder when the schedule is not yet on the
                // device.
                val schedForUserTimezone = domain2ZkOmni.getScheduleForCred(cred)
                var timezoneId = if (schedForUserTimezone == null)
                    1
                else
                    (doorState.timezoneSlotMap.getSlot(schedForUserTimezone.unid)
                        ?: resolveSlotForUnpushedSched(doorState, schedForUserTimezone, session))

                val credHolder = cred.credHolder
                if (MULTI_CARD_USER_MODE_ENABLED) {
                    if (credHolder == null) {
                        throw SkipDomainObjectException(
                                "multi-card-user mode does not push creds without a credHolder; " +
                                "Pin space would collide with credHolder.unid")
                    }

                    val cardPin = cred.cardPin
                    val cardNo = cardPin?.credNum
                    // Both flags are tracked per batch: the first credential of a holder is
                    // flagged as its first, and the first one with a card number as its main card.
                    // With creds A (no card), B (card) and C (card) in that order, A is first, B
                    // is the main card and C is neither; toMulCardCredApiUpdate decides what each
                    // flag produces.
                    val isFirstNewMulCardCred =
                            !seenMulCardCredHolderUnids.contains(credHolder.unid)
                    val isMainCard = cardNo != null &&
                            !seenMulCardMainCardHolderUnids.contains(credHolder.unid)
                    val mulCardCredApiUpdate = domain2ZkOmni.toMulCardCredApiUpdate(cred, credHolder,
                            isFirstNewMulCardCred, isMainCard, timezoneId,
                            DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
                    seenMulCardCredHolderUnids.add(credHolder.unid)
                    if (isMainCard) {
                        // only one card can be designated the main card
                        seenMulCardMainCardHolderUnids.add(credHolder.unid)
                    }

                    // The MCU tag records holder and card, so a later revocation knows which user
                    // and card to remove even after the credential is gone.
                    taskElement.syncUpdateSpec?.remoteTag =
                            buildMulCardCredRemoteTag(credHolder.unid, cardNo?.toString(16))
                    recordPushedPin(doorState, session, credHolder.unid)

                    // With nothing to push the spec is executed right away, and the task produces
                    // no command.
                    if (mulCardCredApiUpdate.userTuple == null &&
                            mulCardCredApiUpdate.mulCardUser == null) {
                        apiUpdate = null

                        // Nothing to push for this cred; record its sync state right away.
                        DbFacade.beginTransactionIfNotActive(session)
                        taskElement.syncUpdateSpec?.let {
                            doorState.syncStateTracker.execute(session, it)
                        }
                    } else {
                        apiUpdate = mulCardCredApiUpdate
                    }
                } else {
                    val tuple = domain2ZkOmni.toUserTuple(cred, timezoneId,
                            DATE_FORMAT_OPTION, doorState.credHolderTypeGroupMap)
                    apiUpdate = tuple
                    recordPushedPin(doorState, session, cred.unid)
                }
            }
            SyncObjType.BIO_SAMPLE_DATA -> {
                val bioSampleData = taskElement.obj as BioSampleData
                val format = bioSampleData.sample?.format
                // ZKBioProx templates go as biodata, ZK template v10 and fingerprint formats as
                // templatev10, anything else as biophoto.
                when (format) {
                    BioFormat.ZKBIOPROX_4096_BASE64,
                    BioFormat.ZKBIOPROX_16384_BASE64 ->
                        apiUpdate = domain2ZkOmni.toBioData(bioSampleData)
                    BioFormat.ZK_TEMPLATE_V10,
                    BioFormat.FINGERPRINT_ZK_ACCESS ->
                        apiUpdate = domain2ZkOmni.toTemplateV10(bioSampleData)
                    else ->
                        // Any other or missing format is sent as a BioPhoto
                        apiUpdate = domain2ZkOmni.toBioPhoto(bioSampleData)
                }
            }
            SyncObjType.DATA_FORMAT -> {
                val binaryFormat = taskElement.obj as? BinaryFormat
                // A format whose layouts are all disabled is skipped while it holds a device slot,
                // and otherwise recorded as synced with no tag, so it is not offered again.
                if (binaryFormat != null &&
                        DbFacade.allDataLayoutsDisabled(binaryFormat)) {
                    if (doorState.dataFormatSlotMap.parseRemoteTag(
                                    taskElement.syncStateElement.remoteTag) != null) {
                        // Device already has a slot for this format.
                        throw SkipDomainObjectException("all data layouts disabled")
                    }
                    // Device doesn't have it and we'll never push it.
                    doorState.syncStateTracker.execute(session,
                            SyncUpdateSpec.buildUpdate(binaryFormat, null, null))
                    apiUpdate = null
                } else if (binaryFormat != null) {
                    var formatSlot = doorState.dataFormatSlotMap.parseRemoteTag(taskElement.syncStateElement.remoteTag)
                    if (formatSlot != null) {
                        doorState.dataFormatSlotMap.assignSlot(formatSlot, binaryFormat.unid)
                        taskElement.syncUpdateSpec?.remoteTag = taskElement.syncStateElement.remoteTag
                    } else {
                        try {
                            formatSlot = doorState.dataFormatSlotMap.assignNextSlot(binaryFormat.unid)
                            taskElement.syncUpdateSpec?.remoteTag =
                                    doorState.dataFormatSlotMap.createRemoteTag(formatSlot)
                        } catch (e: MaxDataFormatSlotException) {
                            logger.warn(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: " + e.message)
                            throw SkipDomainObjectException(e.message ?: "Max data format slots exceeded")
                        }
                    }
                    apiUpdate = domain2ZkOmni.toWGFormat(binaryFormat, formatSlot)
                } else {
                    logger.debug(doorState.logPrefix + "domain2ApiUpdate: DATA_FORMAT: not a BinaryFormat, skipping")
                    apiUpdate = null
                }
            }
            else -> apiUpdate = null
        }
        taskElement.apiUpdate = apiUpdate

        if (taskElement.apiUpdate == null) {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType
                    + ": no apiUpdate")
        } else {
            logger.info(doorState.logPrefix + "domain2ApiUpdate: " + taskElement.syncObjType
                    + ": " + taskElement.apiUpdate)
        }
    }

    // Uses the event node's name when one is set, otherwise the product name.
    private fun getServerName(): String {
        val evtNodeRef = daemonGlobals.evtNodeRef
        return evtNodeRef?.name ?: SoftwareVersion.PRODUCT
    }

    // The registry code is the serial number's String.hashCode in hex, so it is stable for a
    // serial number across restarts; a negative hash keeps its minus sign, e.g. -255 gives "-ff".
    private fun generateRegistryCode(door: Door): String {
        // Generate deterministic registry code from door serial number hash
        val serialNumber = requireNotNull(door.externalId) { "Door externalId is null" }
        return Integer.toString(serialNumber.hashCode(), 16)
    }

    // Example: serial number "ABC123" gives session id "321CBA".
    private fun generateSessionId(doorState: DoorState): String {
        // Generate session ID as reversed serial number
        val serialNumber = doorState.doorRef.externalId
        return serialNumber.reversed()
    }

    // Database changes are handed to the executor, so the door-state work they cause runs on
    // executor threads.
    fun onDbChanges(changes: List<DbChange>) {
        executor?.submit(null, DbChangesRunnable(changes))
    }

    inner class DbChangesRunnable(changes: List<DbChange>) : Runnable {

        private val changes: List<DbChange> = changes

        /**
         * Exceptions are logged so one failing batch of changes does not end the executor thread.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        private fun runSafe() {

            this@ZkOmniDriver.onDbChanges_CorrectThread(changes)
        }
    }

  /** Applies DB changes to controllers and door states. */
  private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
    // Determine if anything needs done: controller inserts, and door Add, Update,
    // Delete so we can start/stop device work.
    val dbFacade = this.dbFacade
    // Sorts changes into doors to stop, doors to start and doors whose options must be read again,
    // applies the stops in one session, then starts and re-queries after that session is closed.
    val session = dbFacade.openSession()
    val stopDoorStates = HashSet<DoorState>()
    val startDoors = HashSet<Door>()
    val requeryOptionsDoorStates = HashSet<DoorState>()
    try {
      for (change in changes) {
        // A newly inserted controller of this driver is marked online, encrypted and at this
        // software version, as InitialDevStateRunnable does at start.
        if (change.op == DbChangeOp.INSERT && change.clazz == Controller::class.java) {
          if (logger.isDebugEnabled) {
            logger.debug("onDbChanges_CorrectThread: examining ${change.op} change for class: ${change.clazz}")
          }
          val current = session.get(Controller::class.java, change.unid)
          if (null != current) {
            logger.info("onDbChanges_CorrectThread: examining ${change.op} change for ${ControllerRef(current)}")
            if (servicedByThisDriver(current)) {
              dbFacade.changeDevAspectState("", session, current, //
                  CommStateDelta(CommState.ONLINE),//
                  CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED), //
                  DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)) //
            }
          }
        } else if (change.clazz == Door::class.java) {
          if (logger.isDebugEnabled) {
            logger.debug("onDbChanges_CorrectThread: examining change for class: ${change.clazz}")
          }
          val current = session.get(Door::class.java, change.unid)
          // Find DoorState
          val doorUnid = change.unid!!.toInt()
          // Looked up by the changed row's unid; a deleted door with a DoorState is stopped, one
          // without is ignored.
          val doorState = doorStatesBackingStore.get(doorUnid)
          if (current == null) {
            if (doorState == null) {
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: door deleted, no DoorState, ignoring: $change")
              }
            } else {
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: has DoorState, door deleted: $change")
              }
              stopDoorStates.add(doorState)
            }
          } else /* current != null */ {
            if (logger.isDebugEnabled) {
              logger.debug("onDbChanges_CorrectThread: ${DoorRef(current)}")
            }
            if (doorState == null) {
              if (!servicedByThisDriver(current)) {
                if (logger.isDebugEnabled) {
                  logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                      "not serviced by this driver, no DoorState, ignoring: $change")
                }
              } else /* servicedByThisDriver(current) */ {
                if (logger.isDebugEnabled) {
                  logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                      "serviced by this driver: ${DoorRef(current)}")
                }
                // A disabled door gets no DoorState; enabling it later arrives here as an update
                // and starts it.
                if (!current.enabled) {
                  if (logger.isDebugEnabled) {
                    logger.debug("onDbChanges_CorrectThread: door inserted/updated, " +
                        "not enabled, no DoorState, ignoring: $change")
                  }
                } else /* current.enabled */ {
                  if (logger.isDebugEnabled) {
                    logger.debug("onDbChanges_CorrectThread: door inserted: $change")
                  }
                  startDoors.add(current)
                }
              }
            } else /* doorState != null */ {
              if (!servicedByThisDriver(current)) {
                logger.warn("${doorState.logPrefix}onDbChanges_CorrectThread: door updated, " +
                    "not serviced by this driver, but has DoorState: $change")
              }
              if (logger.isDebugEnabled) {
                logger.debug("onDbChanges_CorrectThread: door updated, " +
                    "serviced by this driver: ${DoorRef(current)}")
              }

              if (!current.enabled) {
                if (logger.isDebugEnabled) {
                  logger.debug("${doorState.logPrefix}onDbChanges_CorrectThread: door disabled: $change")
                }
                stopDoorStates.add(doorState)
              } else if (!NullSafe.equals(current.externalId, doorState.doorRef.externalId)) {
                run {
                  if (!NullSafe.equals(current.externalId, doorState.doorRef.externalId)) {
                    logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                        "disconnecting/reconnecting door updated (externalId changed): $change")
                  }
                }
                // A changed serial number stops the old DoorState and starts a new one, because
                // requests are matched to doors by serial number.
                stopDoorStates.add(doorState)
                logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                    "adding to startDoors: ${DoorRef(current)}")
                startDoors.add(current)
              } else /* not disable, not disconnect/reconnect */ {
                logger.info("${doorState.logPrefix}onDbChanges_CorrectThread: " +
                    "door updated, re-querying device options: $change")
                // Any other door update re-reads the device options, which rebuilds SET OPTIONS
                // and the door mode from the new configuration.
                requeryOptionsDoorStates.add(doorState)
              }
            }
          }
        }
      }
      if (stopDoorStates.isNotEmpty()) {
        logger.info("onDbChanges_CorrectThread: stopping ${stopDoorStates.size} DoorState")
        for (doorState in stopDoorStates) {
          val doorUnid = doorState.doorRef.unid!!.toInt()
          // The DoorState is removed and the door's comm and encryption state cleared; later
          // requests from that device get 503 until the door is started again.
          doorStatesBackingStore.remove(doorUnid)
          // Clear the comm state and encryption state
          val door = session.get(Door::class.java, doorState.doorRef.unid)
          if (null != door) {
            val logPrefix = doorState.logPrefix
            dbFacade.changeDevAspectState(logPrefix, session, door,//
                CommStateDelta(null), CommEncryptionStateDelta(null))
          }
        }
      }
      DbFacade.flushAndCommitIfTransactionActive(session)
    } finally {
      dbFacade.closeSession(session)
    }

    if (logger.isDebugEnabled) {
      logger.debug("startDoors: ${startDoors.size}")
    }
    // addDoorStates reloads every enabled door, not just these; stopped doors were removed above,
    // so a door whose serial number changed is rebuilt fresh while already loaded doors are
    // skipped.
    if (startDoors.isNotEmpty()) {
      addDoorStates()
    }

    // Each re-query runs as its own executor task keyed by door unid.
    for (doorState in requeryOptionsDoorStates) {
      executor!!.submit(doorState.doorUnid, doorState.logPrefix,
          DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
    }
  }

  // Marks contact now and writes the resulting comm state in the caller's session.
  private fun reportOnline(doorState: DoorState, session: Session) {
    doorState.lastPing = System.currentTimeMillis()
    updateDoorDevState(doorState, session)
  }

  fun updateDoorDevState(doorState: DoorState, session: Session) {
    // A ping 14 minutes old reports ONLINE. One exactly 15 minutes old reports OFFLINE, because the
    // comparison is strict.
    val commState: CommState?
    val commOfflineReason: CommOfflineReason?
    val commEncryptionState: CommEncryptionState?
    val lastCommStr: String?
    val lastPing = doorState.lastPing
    // A door with no ping recorded counts as offline.
    val lastSeenRecently = if (lastPing == null) false else {
      System.currentTimeMillis() - lastPing < REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS
    }
    if (lastSeenRecently) {
      commState = CommState.ONLINE
      commOfflineReason = null
      // An online door is recorded as encrypted unless doorDisableEncryption is set on its
      // DoorState; offline clears encryption and last-comm.
      commEncryptionState = if (doorState.doorDisableEncryption) {
        CommEncryptionState.UNENCRYPTED
      } else {
        CommEncryptionState.ENCRYPTED
      }
      lastCommStr = if (lastPing == null) null else {
        DateTime(lastPing).toString(ObjectModel.ISO_DATE_FORMAT)
      }
    } else /* !lastSeenRecently */ {
      commState = CommState.OFFLINE
      commOfflineReason = null
      commEncryptionState = null
      lastCommStr = null
    }
    val logPrefix = doorState.logPrefix
    // The serial number is rewritten on every update, and the comm state delta carries an event
    // built with the door, account and partition references.
    dbFacade.changeDevAspectState(logPrefix, session, doorState.doorUnid, //
        DataDelta(DevAspect.SERIAL_NUMBER, doorState.doorRef.externalId), //
        CommStateDelta(commState, EvtBuilder(DbFacade.commStateToDoorEvtCode(commState))//
            .evtDevRef(doorState.doorRef)
            .evtAccountRef(doorState.accountRef)
            .evtPartitionRef(doorState.partitionRef)),//
        CommOfflineReasonDelta(commOfflineReason), //
        CommEncryptionStateDelta(commEncryptionState), //
        DataDelta(DevAspect.LAST_COMM, lastCommStr))
  }

  // Decides whether an object is outside this door's scope. With an account on the door, an
  // account-linked object must have the same account, or none and count as all accounts; with a
  // partition, a partitioned object in another partition is skipped; a Dev must be a controlled
  // area, or a door that is this door or below it. Anything else passes.
  private fun skipDueToFilter(doorState: DoorState, o: Any?): Boolean {
    if (doorState.accountRef?.unid != null) {
      if (o is AccountLinked) {
        val a = o.account
        if (a == null) {
          if (!DriverBase.nullAccountMeansAllAccounts(o)) {
            if (logger.isDebugEnabled) {
              logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                  "for null Account and !nullAccountMeansAllAccounts")
            }
            return true
          }
        } else if (a.unid != null && a.unid != doorState.accountRef?.unid) {
          if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                "for Account not matching " + doorState.accountRef)
          }
          return true
        }
      }
    }
    if (doorState.partitionRef?.unid != null) {
      if (o is Partitioned) {
        val p = o.partition
        if (p != null && p.unid != null && p.unid != doorState.partitionRef?.unid) {
          if (logger.isDebugEnabled) {
            logger.debug("${doorState.logPrefix}skipDueToFilter=true " +
                "for Partition not matching " + doorState.partitionRef)
          }
          return true
        }
      }
    }
    if (o is Dev) {
      val devType = o.devType
      if (devType != DevType.DOOR && devType != DevType.CONTROLLED_AREA) {
        if (logger.isDebugEnabled) {
          logger.debug("${doorState.logPrefix}skipDueToFilter=true for devType=$devType")
        }
        return true
      } else if (devType != DevType.CONTROLLED_AREA) {
        check(doorState.doorRef.unid != null) { "DoorState has null doorUnid" }
        val doorUnid = doorState.doorRef.unid!!.toInt()
        var doorOrDescendant = false
        var current: Dev? = o
        // We want o.physicalParent chain to have doorUnid
        while (current != null) {
          // Walks up physicalParent from the object; the door itself or any device under it
          // passes.
          if (NullSafe.equals(doorUnid, current.unid)) {
            doorOrDescendant = true
            break
          }
          current = current.physicalParent
        }
        if (!doorOrDescendant) {
          if (logger.isDebugEnabled) {
            logger.debug(doorState.logPrefix + "skipDueToFilter=true for " +
                DevRef(o) + ": !doorOrDescendant")
          }
          return true
        }
      }
    }
    return false
  }

  // Builds the spec recorded on ack: bio data carry their computed remote tag, and a credential
  // synced with its linked holder carries an update of that holder as a child, so both elements
  // advance together.
  private fun buildSyncUpdateSpecUpdate(linkedSyncObjTypes: Set<SyncObjType>?, o: IntUnique): SyncUpdateSpec {
    val remoteTag = if (o is BioSampleData) buildBioSampleDataRemoteTag(o) else null
    val spec = SyncUpdateSpec.buildUpdate(o, remoteTag, null)
    if (spec.objType == SyncObjType.CRED) {
      if (linkedSyncObjTypes?.contains(SyncObjType.CRED_HOLDER) == true) {
        val cred = o as Cred
        if (cred.credHolder != null) {
          spec.children = ArrayList()
          spec.children.add(SyncUpdateSpec.buildUpdate(cred.credHolder, null, null))
        }
      }
    }
    return spec
  }

  // Device row key for a biometric, tied to the credential's device pin. A ZK9 or ZK10 format wins
  // and gives "BIODATA:<pin>:9" or ":10"; otherwise the technology decides: fingerprints give
  // "FP:<pin>:<fingerId>" (e.g. "FP:42:3"), face "BIO:<pin>:9", palm "BIO:<pin>:6". No pin, aspect
  // or finger id mapping gives null, which leaves the data without a tag.
  private fun buildBioSampleDataRemoteTag(bioSampleData: BioSampleData): String? {
    var out: String? = null
    val sample = bioSampleData.sample
    if (sample != null) {
      val cred = sample.cred
      if (cred != null) {
        val pin = deviceSidePinForCred(cred)
        if (pin != null) {
          when (sample.format) {
            BioFormat.ZK9 -> out = "BIODATA:$pin:9"
            BioFormat.ZK10 -> out = "BIODATA:$pin:10"
            else -> {
              when (sample.technology) {
                BioTechnology.ZK9 -> out = "BIO:$pin:9"
                BioTechnology.ZK10 -> out = "BIO:$pin:10"
                BioTechnology.FP, BioTechnology.FINGERPRINT -> {
                  val aspect = sample.aspect
                  if (aspect != null) {
                    val duress = sample.duress ?: false
                    val fingerId = BioAspectMapping.aspectToFingerId(aspect, duress)
                    if (fingerId != null) {
                      out = "FP:$pin:$fingerId"
                    }
                  }
                }
                BioTechnology.FACE -> out = "BIO:$pin:9"
                BioTechnology.FACE0 -> out = "BIO:$pin:2"
                BioTechnology.FACE1 -> out = "BIO:$pin:3"
                BioTechnology.FACE2 -> out = "BIO:$pin:4"
                BioTechnology.FACE3 -> out = "BIO:$pin:5"
                BioTechnology.PALM -> out = "BIO:$pin:6"
                BioTechnology.FACE4 -> out = "BIO:$pin:7"
                BioTechnology.MULTITECH -> out = "BIO:$pin:8"
                else -> out = null
              }
            }
          }
        }
      }
    }
    return out
  }

  // parseHolidayRemoteTag reads this back and keeps only entries shaped "int:int", so
  // Holiday.toString has to produce that shape for HOL deletes to find their dates.
  private fun createHolidayRemoteTag(holidays: List<Holiday>): String {
    return holidays.joinToString(separator = ",") { it.toString() }
  }

    // Runs the controller resync on an executor thread unless the driver is stopping.
    inner class ControllerResync_singleDevRunnable(private val controllerUnid: Int) : Runnable {
        override fun run() {
            if (stopping) return
            controllerResync_singleDev_correctThread(controllerUnid)
        }
    }

    // Entries that do not split into two integers are dropped, so a malformed tag gives an empty
    // list and no delete.
    private fun parseHolidayRemoteTag(remoteTag: String): List<Pair<Int, Int>> =
        remoteTag.split(",").mapNotNull { entry ->
            val parts = entry.split(":")
            if (parts.size == 2) {
                val date = parts[0].toIntOrNull()
                val holidayType = parts[1].toIntOrNull()
                if (date != null && holidayType != null) Pair(date, holidayType) else null
            } else null
        }

    // CRED is the only type with a linked type, CRED_HOLDER.
    private fun buildLinkedSyncObjSubTypes(syncObjType: SyncObjType): Set<SyncObjType> {
        val linkedSyncObjTypes = HashSet<SyncObjType>()
        if (syncObjType == SyncObjType.CRED) {
            linkedSyncObjTypes.add(SyncObjType.CRED_HOLDER)
        }
        return linkedSyncObjTypes
    }

    private fun buildSyncObjTypesWithLinked(syncObjTypes: Array<SyncObjType>) : Set<SyncObjType>{

        val syncObjTypesWithLinked = HashSet<SyncObjType>()
        for (syncObjType in syncObjTypes) {
            syncObjTypesWithLinked.add(syncObjType)

            val linkedSyncObjTypes = buildLinkedSyncObjSubTypes(syncObjType)
            syncObjTypesWithLinked.addAll(linkedSyncObjTypes)
        }
        return syncObjTypesWithLinked
    }

    // Validates and hands off to the executor keyed by controller unid; the work happens in
    // controllerResync_singleDev_correctThread.
    protected fun controllerResync_singleDev(sessionHolder: SessionHolder, controller: Controller) {
        logger.info(logPrefix(controller) + "controllerResync_singleDev: " + ControllerRef(controller))
        if (!servicedByThisDriver(controller)) {
            throw IllegalArgumentException("Controller not serviced by this driver: " + ControllerRef(controller))
        }
        executor!!.submit(controller.unid, logPrefix(controller), ControllerResync_singleDevRunnable(controller.unid))
    }

    // Queues a door resync for each child this driver services, then saves a CONTROLLER_RESYNC
    // event and commits; a missing controller is only logged.
    private fun controllerResync_singleDev_correctThread(controllerUnid: Int) {
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val controller = session[Controller::class.java, controllerUnid]
            if (controller == null) { logger.warn("Controller not in database: unid=$controllerUnid"); return }
            if (!servicedByThisDriver(controller)) throw IllegalArgumentException("Controller not serviced by this driver: ${ControllerRef(controller)}")

            for (dev in controller.physicalChildren) {
                val devReloaded = session.load(Dev::class.java, dev.unid)
                if (!servicedByThisDriver(devReloaded)) { logger.warn(logPrefix(controller) + "controllerResync_singleDev_correctThread: dev not serviced by this driver: ${DevRef(devReloaded)}"); continue }
                val logPrefix = logPrefix(dev)
                executor!!.submit(dev.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(dev), logPrefix))
            }

            dbFacade.saveEvt(logPrefix(controller), session, EvtBuilder(EvtCode.CONTROLLER_RESYNC).dev(controller))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Checks the platform of the door and its parent, then runs the resync on the executor keyed
    // by door unid.
    protected fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {

        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorResync_singleDev: " + DoorRef(door))
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorResync_singleDevRunnable(EvtDevRef(door), logPrefix)) // DoorResync_singleDevRunnable is fine for a single door
    }

    // Starts the door's sync from scratch: stored sync state is cleared, a new tracker opened,
    // rejections and static state dropped and GET OPTIONS queued, so the next polls re-read
    // options and push every object again. The caller holds the door's claim and stores the
    // DoorState afterwards.
    private fun doorResync_singleDev_correctThread(doorState: DoorState) {

        val doorUnid = doorState.doorUnid
        val session = dbFacade.openSession()
        try {
            DbFacade.beginTransactionIfNotActive(session)

            val door = session.load(Door::class.java, doorUnid)
            DbFacade.clearSyncState(session, door) // clear out any sync state and start fresh
            // The new tracker is keyed by the door unid as a string.
            doorState.syncStateTracker = SyncStateTracker(
                SyncDestinationType.DEV,
                doorState.doorRef.unid.toString(),
                doorState.accountUnid,
                syncStateTrackerDevPlatform,
                doorState.logPrefix)
            doorState.syncStateTracker.open(session)

            doorState.refreshTimeZone(door)

            // clear rejections and all the sync state before starting over via getopts
            doorState.clearAllRejections()
            doorState.staticState.reset()
            doorState.doorModeConfirmation.clear()

            setInitialGetOptionsCommand(doorState)

            dbFacade.saveEvt(doorState.logPrefix, session, EvtBuilder(EvtCode.DOOR_RESYNC).dev(door))
            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Returns true; of the assertion handlers here only executeDevAspectStatePolicyAssertion_Door
    // acts, the others only log.
    override fun supportPolicyAssertions(): Boolean {
        return true
    }

    // The variable, elevator, reader display, actuator and camera assertions have no meaning for
    // an Omni door and only log at debug level.
    protected fun executePolicyVariablePolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: PolicyVariablePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executePolicyVariablePolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeElevatorFloorAccessPolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: ElevatorFloorAccessPolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeElevatorFloorAccessPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeCredReaderDisplayPolicyAssertion(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: CredReaderDisplayPolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeCredReaderDisplayPolicyAssertion: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeDevAspectStatePolicyAssertion_Actuator(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeDevAspectStatePolicyAssertion_Actuator: not applicable to ZK Omni, ignoring")
        }
    }

    protected fun executeDevAspectStatePolicyAssertion_Camera(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion?,
        sessionHolder: SessionHolder?,
        logPrefix: String?) {

        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}executeDevAspectStatePolicyAssertion_Camera: not applicable to ZK Omni, ignoring")
        }
    }

    // Applies the base handling when there is a context, then, when the assertion touches the door
    // mode, queues GET OPTIONS for each affected door that has a DoorState, so
    // doHandleGetOptionsResult pushes the new mode. A non-specific expression without a context
    // cannot be resolved and is only logged.
    override fun executeDevAspectStatePolicyAssertion_Door(
        policy: Policy?,
        context: PolicyActionContext?,
        state: Boolean,
        assertion: DevAspectStatePolicyAssertion,
        sessionHolder: SessionHolder,
        logPrefix: String) {
        if (context != null) {
            super.executeDevAspectStatePolicyAssertion_Door(policy, context, state, assertion, sessionHolder, logPrefix)
        }

        // do we need to requery the device?
        if (!assertion.doorMode.isNullOrEmpty()
            || assertion.doorModeFromSchedLevel == true
            || assertion.isDoorModeReset) {
            val devs: Set<Dev?>
            if (assertion.devExpression?.type == DevExpressionType.SPECIFIC) {
                devs = ExpressionEvaluator.getDevs(assertion.devExpression.generalDevRestriction, sessionHolder)
            } else if (context != null) {
                devs = ExpressionEvaluator.getDevs(context, assertion.devExpression, sessionHolder)
            } else {
                logger.warn("${logPrefix}executeDevAspectStatePolicyAssertion_Door: context is null and devExpression is not SPECIFIC, cannot evaluate")
                return
            }

            val devOrMembersToTouch = DbFacade.getDevOrMembers(devs, *arrayOf(DevType.DOOR))
            for (dev in devOrMembersToTouch) {
                val doorState = doorStatesBackingStore[dev.unid] ?: continue
                logger.info("${doorState.logPrefix}executeDevAspectStatePolicyAssertion_Door: door mode changed, re-querying device options: ${Logging.devAspectStatePolicyAssertionToString(assertion)}")
                executor!!.submit(doorState.doorUnid, doorState.logPrefix, DoorRequeryOptionsTask(doorState.doorRef, doorState.logPrefix))
            }
        }
    }

    // Queues the unlock through DoorMomentaryUnlockTask on the door's executor key; the command
    // reaches the device on its next poll.
    protected fun doorMomentaryUnlock_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        doorMomentaryUnlockDevActionParams: DoorMomentaryUnlockDevActionParams?) {

        val logPrefix = logPrefix(door)
        logger.info(logPrefix + "doorMomentaryUnlock_singleDev: " + DoorRef(door))
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        executor!!.submit(door.unid, logPrefix, DoorMomentaryUnlockTask(EvtDevRef(door), logPrefix))
    }

    // Validates the bundle against the door model before queuing, so a mismatched bundle fails the
    // action instead of reaching the device.
    fun doorSoftwareUpdate_singleDev(
        sessionHolder: SessionHolder,
        door: Door,
        params: SoftwareUpdateDevActionParams) {

        val logPrefix = logPrefix(door)
        if (!doorServicedByThisDriver(door)) {
            throw IllegalArgumentException("Door not serviced by this driver: " + DoorRef(door))
        }

        val softwareUpdate = params.softwareUpdate ?: throw IllegalArgumentException("doorSoftwareUpdate_singleDev: SoftwareUpdateDevActionParams.softwareUpdate is null")
        logger.info(logPrefix + "doorSoftwareUpdate_singleDev: " + DoorRef(door) +
            " softwareUpdate.unid=" + softwareUpdate.unid +
            " filename=" + softwareUpdate.filename +
            " versionNumber=" + softwareUpdate.versionNumber)

        // verify that selected bundle model matches pinned door model
        verifyDoorModelMatchesSoftwareUpdate(door, softwareUpdate, logPrefix)

        executor!!.submit(door.unid, logPrefix, DoorSoftwareUpdateTask(
            EvtDevRef(door), logPrefix,
            softwareUpdate.unid!!,
            softwareUpdate.filename!!,
            softwareUpdate.versionNumber,
            softwareUpdate.path,
            softwareUpdate.devPlatform,
            softwareUpdate.devType,
            softwareUpdate.devMod))
    }

    /**
     * Throws IllegalArgumentException if the SoftwareUpdate bundle is for a different
     * Omni model than door.devMod, or if the door's devMod does not identify a specific
     * model.
     */
    private fun verifyDoorModelMatchesSoftwareUpdate(door: Door, softwareUpdate: SoftwareUpdate, logPrefix: String) {
        // The door must be pinned to a model with a known device name, the filename must name a
        // model, and the two must match as strings; each failure throws with a message for the
        // operator.
        val doorModel = ZkOmniSoftwareUpdateFilenameParser.expectedDeviceNameForDevMod(door.getDevMod()) ?: throw IllegalArgumentException(
            logPrefix + "doorSoftwareUpdate_singleDev: door is not pinned to a specific Omni model " +
                "(devMod=" + door.getDevMod() + "); cannot safely select firmware bundle. " +
                "Pin the door to DOOR_ZK_OMNI_AC20 or DOOR_ZK_OMNI_AC30 first.")

        val bundleModel = ZkOmniSoftwareUpdateFilenameParser.parseModel(softwareUpdate.filename ?: "")
            ?: throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: could not parse Omni model from filename '" +
                    softwareUpdate.filename + "' (SoftwareUpdate unid=" + softwareUpdate.unid + ")")

        if (bundleModel.toString() != doorModel) {
            throw IllegalArgumentException(
                logPrefix + "doorSoftwareUpdate_singleDev: bundle model '" + bundleModel +
                    "' (from filename '" + softwareUpdate.filename + "') does not match door model '" +
                    doorModel + "' (from devMod=" + door.getDevMod() + ")")
        }
    }

    // When no health-check request is being handled at the moment, the driver requests its own
    // /iclock/health-check on localhost with the configured port and scheme, so the check goes
    // through the running web server.
    override fun healthCheck() {
        super.healthCheck()

        healthCheck(executor!!)
        if (!healthCheckHandler.handlingGetHealthCheck()) {
            val driverConfig = daemonGlobals.daemonConfig.zkOmniDriverConfig ?: ZkOmniDriverConfig()
            val webServerConfig = driverConfig.webServerConfig
            val port = if (0 != webServerConfig.listenPort) webServerConfig.listenPort else 7100
            val scheme = if (webServerConfig.isUseHttps) "https" else "http"
            val url = scheme + "://localhost:" + port + "/iclock/health-check"
            z9.tools.Z9HealthCheck.healthCheck(url)
        }
    }

    // Door reboot.
    protected fun doorReboot_singleDev(sessionHolder: SessionHolder, door: Door) {
        // Validates and queues the reboot; the command reaches the device on its next poll.
        val logPrefix = DriverBase.logPrefix(door)
        logger.info(logPrefix + "doorReboot_singleDev: " + DoorRef(door))
        require(doorServicedByThisDriver(door)) { "Door not serviced by this driver: " + DoorRef(door) }
        executor?.submit(
            door.unid,
            logPrefix,
            DoorReboot_singleDevRunnable(EvtDevRef(door), logPrefix))
    }

    // Replaces any pending CONTROL DEVICE, with a warning, so only the latest operator action is
    // sent.
    private fun doorReboot_singleDev_correctThread(doorState: DoorState) {
        val logPrefix = doorState.logPrefix
        logger.info(logPrefix + "doorReboot_singleDev_correctThread")

        if (doorState.pendingControlDeviceCommand != null) {
            logger.warn(
                logPrefix
                        + "doorReboot_singleDev_correctThread: pendingControlDeviceCommand already set to "
                        + doorState.pendingControlDeviceCommand
            )
        }
        // Reboot command.
        val pendingControlDeviceCommand = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "03000000")
        doorState.pendingControlDeviceCommand = pendingControlDeviceCommand
        logger.info(
            logPrefix + "doorReboot_singleDev_correctThread: setting pending command: "
                    + pendingControlDeviceCommand
        )
    }

    // Platform-based, unlike servicedByThisDriver: the door and its physical parent must both be
    // on this platform, and a door without parent fails.
    private fun doorServicedByThisDriver(door: Door): Boolean {
        return door.devPlatform == PLATFORM && door.physicalParent != null && door.physicalParent.devPlatform == PLATFORM
    }

    // Related to driverManagedStateDistributor.
    inner class DevStateRunnable_SingleDoor(
        private val doorRef: EvtDevRef,
        private val logPrefix: String,
    ) : Runnable {

        /**
         * Exceptions are logged so the executor thread survives.
         */
        override fun run() {
            try {
                runSafe()
            } catch (e: Exception) {
                logger.error(e, e)
            }
        }

        /**
         * renew expects the claim taken by PeriodicDevStateRunnable; if it is no longer held
         * nothing is done, otherwise the comm state is recomputed and written and the claim
         * released.
         */
        private fun runSafe() {
            val operation = "DevStateRunnable_SingleDoor"
            if (!driverManagedStateDistributor.renew(doorRef, operation)) {
                logger.warn(logPrefix + "DevStateRunnable_SingleDoor: not claimed: " + doorRef)
                return
            }
            try {
                val session = dbFacade.openSession()
                try {
                    val doorState = doorStatesBackingStore[doorRef.unid]
                    if (doorState != null) {
                        updateDoorDevState(doorState, session!!)

                        doorStatesBackingStore.update(
                            doorState
                        )
                    }
                    DbFacade.flushAndCommitIfTransactionActive(session)
                } finally {
                    dbFacade.closeSession(session)
                }
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    // Queues the momentary unlock on the DoorState of a loaded door, replacing any pending CONTROL
    // DEVICE; a door without DoorState raises DoorOfflineException and is only logged.
    inner class DoorMomentaryUnlockTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorMomentaryUnlockTask"
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                val logPrefix = doorState.logPrefix
                if (doorState.pendingControlDeviceCommand != null) {
                    logger.warn(
                        (logPrefix
                                + "DoorMomentaryUnlockTask: pendingControlDeviceCommand already set to "
                                + doorState.pendingControlDeviceCommand)
                    )
                }
                // Momentary unlock command.
                val pendingControlDeviceCommand = ControlDeviceCommand(COMMAND_ID_TO_BE_SET_LATER, "01010105")
                doorState.pendingControlDeviceCommand = pendingControlDeviceCommand
                logger.info(
                    (logPrefix + "DoorMomentaryUnlockTask: setting pending command: "
                            + pendingControlDeviceCommand)
                )
                doorStatesBackingStore.put(doorState)
            } catch (dooff: DoorOfflineException) {
                logger.info(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + dooff)
            } catch (e: Exception) {
                logger.warn(logPrefix + "DoorMomentaryUnlockTask: doorRef=" + doorRef + ": " + e, e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    // Same claim, apply, put, release sequence for a reboot; any failure, including a door without
    // DoorState, is only logged.
    inner class DoorReboot_singleDevRunnable(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorReboot_singleDevRunnable"
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorReboot_singleDevRunnable: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)
                doorReboot_singleDev_correctThread(doorState)
                doorStatesBackingStore.put(doorState)
            } catch (e: Exception) {
                logger.warn(logPrefix + "doorReboot_singleDev_correctThread: " + e)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    // Queues GET OPTIONS for a loaded door; the reply then rebuilds SET OPTIONS, the door mode and
    // the multi-card and first-card batches.
    inner class DoorRequeryOptionsTask(private val doorRef: EvtDevRef, val logPrefix: String) : Runnable {
        override fun run() {
            if (stopping) {
                return
            }
            val operation = "DoorRequeryOptionsTask"
            val claimed: Boolean = driverManagedStateDistributor.claim(doorRef, operation)
            if (!claimed) {
                logger.info(logPrefix + "DoorRequeryOptionsTask: not claimed: " + doorRef)
                return
            }
            try {
                val doorState = doorStatesBackingStore[doorRef.unid]
                if (doorState == null) {
                    logger.info(logPrefix + "DoorRequeryOptionsTask: No DoorState for " + doorRef)
                    return
                }
                doorState.pendingGetOptionsCommand = initialGetOptionsCommand()
                doorStatesBackingStore.put(doorState)
                logger.info(logPrefix + "DoorRequeryOptionsTask: queued GET OPTIONS for " + doorRef)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    // Runs the resync under the door's claim and stores the rebuilt DoorState; a missing DoorState
    // is logged and nothing else happens.
    inner class DoorResync_singleDevRunnable(
        val doorRef: EvtDevRef,
        val logPrefix: String
    ) : Runnable {
        override fun run() {
            if (stopping) return
            val operation = "DoorResync_singleDevRunnable"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info("${logPrefix}DoorResync_singleDevRunnable: not claimed: $doorRef")
                return
            }
            try {
                val doorState = doorStatesBackingStore[doorRef.unid]
                if (doorState == null) {
                    logger.warn("${logPrefix}DoorResync_singleDevRunnable: No DoorState for $doorRef")
                    return
                }

                doorResync_singleDev_correctThread(doorState)

                // Persist the door state after the resync.
                doorStatesBackingStore.put(doorState)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }
    }

    /**
     * Reads the already-staged software update file from disk, computes its
     * MD5, and stores an [UpgradeCommand] on the DoorState. An existing
     * pendingUpgradeCommand is replaced (with a warning).
     */
    inner class DoorSoftwareUpdateTask(
        private val doorRef: EvtDevRef,
        val logPrefix: String,
        val softwareUpdateUnid: Int,
        val filename: String,
        val versionNumber: String?,
        val customPath: String?,
        val devPlatform: DevPlatform?,
        val devType: DevType?,
        val devMod: DevMod?
    ) : Runnable {

        /**
         * Runs under the door's claim; a missing file throws FileNotFoundException, caught below,
         * and nothing is queued.
         */
        override fun run() {
            if (stopping) return
            val operation = "DoorSoftwareUpdateTask"
            if (!driverManagedStateDistributor.claim(doorRef, operation)) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: not claimed: $doorRef")
                return
            }
            try {
                val doorState = getOnlineDoorStateByUnid(doorRef.unid)

                if (doorState.pendingUpgradeCommand != null) {
                    logger.warn(
                        "${doorState.logPrefix}DoorSoftwareUpdateTask: pendingUpgradeCommand already set " +
                            "to ${doorState.pendingUpgradeCommand}; replacing with new bundle"
                    )
                }

                // Size and MD5 come from the file now on disk; handleGetFile later streams the
                // file it resolves, so both must name the same bytes for the device's check to
                // pass.
                val file = resolveSoftwareUpdateFile()
                val bytesLong = file.length()
                val md5 = FileInputStream(file).use { DigestUtils.md5Hex(it) }
                val relativeUrl = "$URL_PREFIX$softwareUpdateUnid"

                val cmd = UpgradeCommand(COMMAND_ID_TO_BE_SET_LATER, md5, bytesLong, relativeUrl)
                cmd.softwareUpdateUnid = softwareUpdateUnid
                doorState.pendingUpgradeCommand = cmd
                // The version number is held until the device reports the UPGRADE result, where it
                // becomes the event data.
                doorState.lastIssuedUpgradeVersionNumber = versionNumber

                logger.info(
                    "${doorState.logPrefix}DoorSoftwareUpdateTask: queued UPGRADE command " +
                        "for SoftwareUpdate.unid=$softwareUpdateUnid file=${file.path} " +
                        "size=$bytesLong md5=$md5 url=$relativeUrl"
                )

                doorStatesBackingStore.put(doorState)
            } catch (ex: DoorOfflineException) {
                logger.info("${logPrefix}DoorSoftwareUpdateTask: doorRef=$doorRef: $ex")
            } catch (ex: Exception) {
                logger.warn("${logPrefix}DoorSoftwareUpdateTask: doorRef=$doorRef: $ex", ex)
            } finally {
                driverManagedStateDistributor.release(doorRef, operation)
            }
        }

        /**
         * The root is the configured path or "swupdates"; a blank customPath falls back to
         * defaultPath.
         */
        private fun resolveSoftwareUpdateFile(): File {
            val rootPath = daemonGlobals!!.daemonConfig.softwareUpdateConfig?.softwareUpdatePath
                ?: "swupdates"
            val subPath = if (customPath.isNullOrBlank()) defaultPath() else customPath
            val file = File(File(rootPath, subPath), filename)
            if (!file.isFile) {
                throw FileNotFoundException("SoftwareUpdate file not found on disk: ${file.absolutePath}")
            }
            return file
        }

        /**
         * Example: platform, type and module ordinals 3, 1 and 7 give "3/1/7" where the separator
         * is "/"; a null part counts as 0.
         */
        private fun defaultPath(): String {
            val plat = (devPlatform?.ordinal ?: 0).toString()
            val type = (devType?.ordinal ?: 0).toString()
            val mod = (devMod?.ordinal ?: 0).toString()
            return plat + File.separator + type + File.separator + mod
        }
    }

    // Runs once at start.
    inner class InitialDevStateRunnable: Runnable {
        override fun run() {
            try {
                runSafe()
            } catch (ex: Exception) {
                logger.error(ex,ex)
            }
        }

        /**
         * Marks every Omni API placeholder controller online, encrypted and at this software
         * version, in one session.
         */
        private fun runSafe() {
            // Mark every ZK Omni API placeholder controller online and encrypted,
            // reporting the current software version.
            val session = dbFacade.openSession()
            try {
                session.run {
                    (createCriteria(Controller::class.java)
                        .add(Restrictions.eq(ObjPropertyAuto.Controller.devMod.propertyName, DevMod.IO_CONTROLLER_ZK_OMNI_API_PLACEHOLDER))
                        .list() as List<Controller>)
                        .forEach {
                            dbFacade.changeDevAspectState(
                                "", this, it,
                                CommStateDelta(CommState.ONLINE),
                                CommEncryptionStateDelta(CommEncryptionState.ENCRYPTED),
                                DataDelta(DevAspect.SOFTWARE_VERSION, SoftwareVersion.VERSION)
                            )
                        }
                    DbFacade.flushAndCommitIfTransactionActive(this)
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }

    inner class PeriodicDevStateRunnable : Runnable {

        /**
         * Reschedules itself after each run whether runSafe succeeded or not, so the cycle
         * continues as long as the executor exists.
         */
        override fun run() {
            try {
                runSafe()
            } catch (ex: Exception) {
                logger.error(ex,ex)
            }
            executor?.schedule(null,PeriodicDevStateRunnable(), PERIODIC_DEV_STATE_INTERVAL_MINUTES.toLong(), TimeUnit.MINUTES)
        }

        private fun runSafe() {
            // The door list is read and the session closed before any claim, so no session is held
            // while claiming.
            val doors = mutableSetOf<Pair<EvtDevRef,EvtAccountRef?>>()
            val session = dbFacade.openSession()
            try {
                session.run{
                    (createCriteria(Door::class.java)
                        .add(
                            Restrictions.`in`(ObjPropertyAuto.Door.devMod.propertyName, listOf(
                                DevMod.DOOR_ZK_OMNI,
                                DevMod.DOOR_ZK_OMNI_AC20,
                                DevMod.DOOR_ZK_OMNI_AC30
                            ))
                        ).list() as List<Door>)
                        .forEach {
                            doors += Pair(
                                EvtDevRef(it),
                                if (it.account == null) null else EvtAccountRef(it.account)
                            )
                        }
                }
            } finally {
                dbFacade.closeSession(session)
            }
            val operation = "PeriodicDevStateRunnable"
            for (pair in doors) {
                // The claim taken here is renewed and released by DevStateRunnable_SingleDoor;
                // doors claimed elsewhere are skipped this round.
                if (driverManagedStateDistributor.claim(pair.first, operation)) {
                    val logPrefix = DriverBase.logPrefix(pair.first, pair.second)
                    executor!!.submit(pair.first.unid, logPrefix, DevStateRunnable_SingleDoor(pair.first, logPrefix))
                }
            }
        }
    }

    companion object {
        /**
         * Used for the licence and platform checks, the distributor and the door query in
         * addDoorStates.
         */
        val PLATFORM = DevPlatform.ZK_OMNI
        const val NAME = "ZKTeco Omni Driver"
        private val doorDevMod = DevMod.DOOR_ZK_OMNI
        /**
         * Platform passed to every SyncStateTracker this driver creates.
         */
        val syncStateTrackerDevPlatform: DevPlatform = DevPlatform.ZK_OMNI

        /**
         * Readable anywhere but settable only inside the companion.
         */
        var doorDisableEncryptionDefault: Boolean = false
            private set

        /**
         * Enables multi-card user mode: creds are pushed per CredHolder, and the
         * CredHolder's unid is used as the device PIN.
         *
         * MulCardUserFunOn is pushed as 1 while this is true and as 0 otherwise, whenever the device
         * reports a different value.
         */
        // Chooses how lookupCredForBioPin reads a device pin: true treats it as a CredHolder unid,
        // false as a Cred unid. @JvmStatic exposes it as a static field to Java callers.
        // Enables the multi-card user handling (MCU remote tags) in applyCredHolderChange.
        @JvmStatic
        var MULTI_CARD_USER_MODE_ENABLED = true

        /**
         * VL Series (VLA) biometric inbound mode:
         * - BIOPHOTO_ONLY: Z9 resolves pin + type, converts payload to BioSample
         * - BIODATA_ONLY: skip the face/palm biophoto image path
         */
        // With BIOPHOTO_ONLY as the default, biodata posts are parsed and counted but never
        // written to the database.
        private var VL_BIO_PUSH_MODE: VlBioPushMode = VlBioPushMode.BIOPHOTO_ONLY
        /**
         * Passed to every user record builder; it is the encoding the DateFmtFunOn warning in
         * doHandleGetOptionsResult refers to.
         */
        private val DATE_FORMAT_OPTION = ZkOmniDateFormat.DateFormatOption.FORMAT_1_SECONDS

        /**
         * The pin a credential appears under on the device: its holder's unid in multi-card mode,
         * null without a holder, otherwise its own unid. Bio remote tags and first-card records
         * depend on this, so switching the mode changes every pin.
         */
        @JvmStatic
        fun deviceSidePinForCred(cred: Cred): Int? =
            if (MULTI_CARD_USER_MODE_ENABLED) {
                cred.credHolder?.unid
            } else {
                cred.unid
            }
    }
}
