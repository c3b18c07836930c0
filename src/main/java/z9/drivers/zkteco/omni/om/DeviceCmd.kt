/*
 * Parses one device command result line into its id, return code and command name.
 */
package z9.drivers.zkteco.omni.om

/** A device's result for one command: "ID=<commandId>&Return=<returnValue>&CMD=<commandType>". */
data class DeviceCmd(
    val commandId: Int,
    val returnValue: Int,
    val commandType: String
) {
    companion object {
        /** Throws when a field is missing or ID/Return is not a number. */
        fun parse(line: String): DeviceCmd {
            // Splits on '&' and then on each field's first '=', so a value may contain '='; a
            // repeated key keeps its last value, and unknown keys are ignored.
            val fields = line.trim().split('&').associate {
                val eq = it.indexOf('=')
                require(eq > 0) { "not a key=value field: $it" }
                it.substring(0, eq) to it.substring(eq + 1)
            }
            fun field(key: String) = fields[key] ?: throw IllegalArgumentException("no $key in: $line")
            // A non-numeric ID or Return throws NumberFormatException, which is an
            // IllegalArgumentException.
            return DeviceCmd(field("ID").toInt(), field("Return").toInt(), field("CMD"))
        }
    }
}
