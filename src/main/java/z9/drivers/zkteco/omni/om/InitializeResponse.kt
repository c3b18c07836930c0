package z9.drivers.zkteco.omni.om

/**
 * The handshake reply to a registered device: [registry] status, its [registryCode], the server
 * version and name, the push protocol version, transfer settings and the session id.
 * Delays and timeout in seconds, [transInterval] in minutes.
 */
data class InitializeResponse(
    val registry: String,
    val registryCode: String,
    val serverVersion: String,
    val serverName: String,
    val pushProtVer: String,
    val errorDelay: Int,
    val requestDelay: Int,
    val transTimes: String,
    val transInterval: Int,
    val transTables: String,
    val realtime: Int,
    val sessionId: String,
    val timeoutSec: Int
)
