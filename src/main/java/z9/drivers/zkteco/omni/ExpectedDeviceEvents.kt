package z9.drivers.zkteco.omni

import java.io.Serializable

/**
 * Device events that a command we sent is expected to cause. A reservation is [expect]ed when a
 * command is written, [withdraw]n when the command fails, and [consume]d when its event arrives;
 * reservations lapse after [TTL_MILLIS].
 */
class ExpectedDeviceEvents : Serializable {

    private class Expected(
        val eventCode: Int,
        val commandId: Int,
        val expiresAtMillis: Long
    ) : Serializable {
        companion object {
            private const val serialVersionUID = 1L
        }
    }

    private val expected = ArrayList<Expected>()
    // The record last consumed, so a repeated sighting of it is accepted again.
    private var lastConsumedRecord: String? = null

    /** Reserve [eventCode] for command [commandId] written at [nowMillis], live for [TTL_MILLIS]. */
    @Synchronized
    fun expect(eventCode: Int, commandId: Int, nowMillis: Long) {
        // Written at 1,000 ms, a reservation is live until 601,000 ms.
        expected.add(Expected(eventCode, commandId, nowMillis + TTL_MILLIS))
    }

    /** Drop the reservations made for [commandId]. */
    @Synchronized
    fun withdraw(commandId: Int) {
        expected.removeAll { it.commandId == commandId }
    }

    /**
     * Consume one live reservation of [eventCode] for [record], first dropping any that have lapsed by
     * [nowMillis]; false when nothing live was expected. A [record] equal to the last one consumed is
     * a repeat and counts as consumed.
     */
    @Synchronized
    fun consume(eventCode: Int, record: String, nowMillis: Long): Boolean {
        // Checked before pruning, so a repeat is accepted even after its reservation lapsed, and
        // it uses no further reservation.
        if (record == lastConsumedRecord) return true
        // Strict comparison: a reservation expiring exactly at nowMillis is still live.
        expected.removeAll { it.expiresAtMillis < nowMillis }
        // The oldest matching reservation is taken, whichever command made it.
        val index = expected.indexOfFirst { it.eventCode == eventCode }
        if (index < 0) return false
        expected.removeAt(index)
        // Only the latest record is remembered, so a repeat of an older one needs a fresh
        // reservation.
        lastConsumedRecord = record
        return true
    }

    companion object {
        private const val serialVersionUID = 1L

        /** How long a reservation stays live. */
        const val TTL_MILLIS = 10 * 60 * 1000L
    }
}
