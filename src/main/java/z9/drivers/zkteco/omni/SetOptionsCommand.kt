/*
 * Builds the newline-terminated SET OPTIONS line sent to a device; commandId can be set after
 * creation.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/** Sets the device options in [param] (comma-joined Key=Value): "C:<id>:SET OPTIONS <k=v,...>". */
data class SetOptionsCommand(var commandId: Int, val param: String) : Serializable {
    fun toCommandString() = "C:$commandId:SET OPTIONS $param\n"
}
