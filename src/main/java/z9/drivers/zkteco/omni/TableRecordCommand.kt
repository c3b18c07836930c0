/*
 * Pairs a command id with the exact line sent for it.
 */
package z9.drivers.zkteco.omni

/** One queued device command and its line, e.g. "C:7:DATA UPDATE user Pin=5\tName=Ann". */
class TableRecordCommand(val commandId: Int, val line: String) {
    override fun toString() = line
}
