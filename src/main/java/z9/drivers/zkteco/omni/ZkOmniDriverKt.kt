package z9.drivers.zkteco.omni

import org.apache.logging.log4j.Logger
import z9.db.commondata.CommonDoorModes
import z9.om.dev.types.DoorMode
import z9.util.UnobfuscatedLoggerFactory

internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(ZkOmniDriver::class.java, "z9.drivers.zkteco.omni", "ZkOmniDriver")

private const val COMMAND_ID_TO_BE_SET_LATER = 0

/**
 * Changing this also changes PERIODIC_DEV_STATE_INTERVAL_MINUTES, which is derived from it: 900000
 * ms / 60000 = 15 minutes.
 */
private const val REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS = 15 * 60 * 1000L

/** 15 minutes, matching [REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS]. */
private const val PERIODIC_DEV_STATE_INTERVAL_MINUTES = (REPORT_LOCK_ONLINE_IF_SEEN_RECENTLY_MS / 60000L).toInt()

private const val DEFAULT_APB_DURATION_SECONDS = 60 // Anti-passback delay.

private const val QUERY_DATA_TYPE_TABLE_DATA = "tabledata"

internal val DEFAULT_DOOR_MODE: DoorMode = CommonDoorModes.BIO_ONLY_OR_CARD_ONLY_OR_UNIQUE_PIN()

const val URL_PREFIX = "softwareUpdate-"
