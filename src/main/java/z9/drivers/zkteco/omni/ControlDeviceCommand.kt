/*
 * Holds one device control action and renders it as a newline-terminated command line.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/** A device control action, [param] being its 8 hex digits: "C:<id>:CONTROL DEVICE <param>". */
data class ControlDeviceCommand(var commandId: Int, val param: String) : Serializable {
    fun toCommandString() = "C:$commandId:CONTROL DEVICE $param\n"
}
