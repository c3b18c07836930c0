/*
 * Builds the UPGRADE line that tells a device where to fetch firmware and how to verify it;
 * softwareUpdateUnid ties the command to its SoftwareUpdate after creation.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * Tells the device to fetch firmware [url] (fetched back as /iclock/file?SN=..&url=<url>) and
 * check it against [md5] and [size]: "C:<id>:UPGRADE checksum=<md5>,url=<url>,size=<size>".
 */
data class UpgradeCommand(var commandId: Int, val md5: String, val size: Long, val url: String) : Serializable {
    /** The SoftwareUpdate this command installs. */
    var softwareUpdateUnid: Int? = null

    fun toCommandString() = "C:$commandId:UPGRADE checksum=$md5,url=$url,size=$size\n"
}
