/*
 * Holds one options request and renders it as a newline-terminated command line.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/** Asks the device for the options named in [param] (comma-joined keys): "C:<id>:GET OPTIONS <keys>". */
data class GetOptionsCommand(var commandId: Int, val param: String) : Serializable {
    fun toCommandString() = "C:$commandId:GET OPTIONS $param\n"
}
