/*
 * Describes first-card rows to send, with one shared value that means delete every first-card row.
 */
package z9.drivers.zkteco.omni.om.records

/** Lets [pin] open door [doorId] for the first-card function during [timezoneId]. */
data class FirstCard(
    val doorId: Int,
    val timezoneId: Int,
    val pin: Int
)

/** Deletes first-card rows; [ALL] deletes every one. */
class FirstCardDelete private constructor() {
    companion object {
        val ALL = FirstCardDelete()
    }
}
