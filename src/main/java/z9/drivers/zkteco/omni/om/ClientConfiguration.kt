package z9.drivers.zkteco.omni.om

/** The reply to a push-settings request; fields as in [InitializeResponse]. */
data class ClientConfiguration(
    val serverVersion: String,
    val serverName: String,
    val errorDelay: Int,
    val requestDelay: Int,
    val transTimes: String,
    val transInterval: Int,
    val transTables: String,
    val realtime: Int,
    val sessionId: String,
    val timeoutSec: Int
)
