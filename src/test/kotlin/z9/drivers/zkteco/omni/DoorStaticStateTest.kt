/*
 * Checks the small state machines that follow what the driver has sent to a door and what the
 * device has confirmed. `DoorStaticStateQueue` turns a target static state into an ordered burst
 * of commands, hands them out with caller-supplied ids through `next`, and records the target as
 * applied only when the burst's last command is acknowledged with 0. `DoorModeConfirmation` waits
 * for acknowledgements of both the options command and the static-state burst before it reports a
 * door mode confirmed, and stops at the first refusal. `ExpectedDeviceEvents` keeps reservations
 * for device event records the driver's own commands will cause, so they can be matched and not
 * saved.
 */
package z9.drivers.zkteco.omni

import kotlin.test.Test
import z9.drivers.zkteco.omni.om.records.EventCode
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import z9.om.dev.types.DoorMode

class DoorStaticStateTest {

    /**
     * Drains the queue: `next` is called with an id supplier until it returns null, so ids run
     * firstId, firstId+1 and so on in send order.
     */
    private fun sendAll(queue: DoorStaticStateQueue, firstId: Int): List<DoorStaticStateQueue.Sent> {
        var id = firstId
        return generateSequence { queue.next { id++ } }.toList()
    }

    @Test
    fun queueAppliesTargetOnlyWhenLastCommandIsAccepted() {
        val queue = DoorStaticStateQueue()
        // Unknown state: release the hold-open before locking down.
        assertEquals(listOf(DoorStaticState.CLOSE, DoorStaticState.LOCKDOWN), queue.reconcile(DoorStaticState.LOCKED))
        val sent = sendAll(queue, 10)
        assertEquals(listOf(10, 11), sent.map { it.commandId })
        assertEquals(listOf(false, true), sent.map { it.last })
        // The last ack first, then the earlier one: the target applies once the last is accepted.
        queue.onAck(11, 0)
        assertEquals(DoorStaticState.LOCKED, queue.applied)
        queue.onAck(10, 0)
        assertEquals(DoorStaticState.LOCKED, queue.applied)
        // Already locked: nothing to send.
        assertEquals(emptyList(), queue.reconcile(DoorStaticState.LOCKED))
        // Returns true once and clears the applied state; a second call finds nothing left and
        // returns false.
        assertTrue(queue.lockdownCancelledElsewhere())
        assertNull(queue.applied)
        assertFalse(queue.lockdownCancelledElsewhere())
        // A burst cut short after its first command was accepted: the door has left LOCKED, so
        // locking it again sends the commands anew.
        queue.reconcile(DoorStaticState.LOCKED)
        // Every command of the new burst is acknowledged, so LOCKED is applied again.
        sendAll(queue, 30).forEach { queue.onAck(it.commandId, 0) }
        queue.reconcile(DoorStaticState.UNLOCKED)
        // The UNLOCKED burst is one command here; it takes id 40 and its acceptance moves the door
        // away from LOCKED.
        queue.onAck(queue.next { 40 }!!.commandId, 0)
        assertEquals(listOf(DoorStaticState.CLOSE, DoorStaticState.LOCKDOWN), queue.reconcile(DoorStaticState.LOCKED))
        assertNull(queue.applied)
    }

    @Test
    fun queueRefusalLeavesStateUnknown() {
        val queue = DoorStaticStateQueue()
        queue.reconcile(DoorStaticState.UNLOCKED)
        val sent = sendAll(queue, 1)
        // A non-zero return on any command of the burst leaves the applied state null, even if the
        // last is accepted afterwards.
        queue.onAck(sent[0].commandId, -1)
        queue.onAck(sent.last().commandId, 0)
        assertNull(queue.applied)
        // An ack of a command not in flight is ignored.
        queue.reconcile(DoorStaticState.NONE)
        sendAll(queue, 20)
        queue.onAck(99, 0)
        assertNull(queue.applied)
        // Only some static states have a device event that echoes them; hold-open has none.
        assertEquals(EventCode.REMOTE_LOCK.code, DoorStaticState.deviceEventFor(DoorStaticState.LOCKDOWN))
        assertNull(DoorStaticState.deviceEventFor(DoorStaticState.HOLD_OPEN))
    }

    @Test
    fun doorModeConfirmationWaitsForBothPartsAndStopsOnRefusal() {
        val mode = DoorMode().apply { allowCard = true }
        val confirmation = DoorModeConfirmation()
        // With neither part to send, the mode is confirmed at once and returned.
        assertEquals(mode, confirmation.expect(mode, setOptions = false, staticState = false))

        assertNull(confirmation.expect(mode, setOptions = true, staticState = true))
        confirmation.setOptionsSent(5)
        confirmation.staticStateSent(6, last = false)
        confirmation.staticStateSent(7, last = true)
        // The last static-state ack alone does not confirm; an unknown id 99 is ignored.
        assertNull(confirmation.onAck(7, 0))
        assertNull(confirmation.onAck(99, 0))
        assertNull(confirmation.onAck(6, 0))
        // Confirmation comes only when the options ack arrives after every static-state ack; a
        // repeated ack afterwards gives nothing.
        assertIs<DoorModeConfirmation.Outcome.Confirmed>(confirmation.onAck(5, 0))
        assertNull(confirmation.onAck(5, 0))

        confirmation.expect(mode, setOptions = true, staticState = true)
        confirmation.setOptionsSent(8)
        confirmation.staticStateSent(9, last = true)
        // A refusal is reported with the type of the refused command, and later acks of the same
        // round are ignored.
        val refused = confirmation.onAck(9, -30)
        assertIs<DoorModeConfirmation.Outcome.Refused>(refused)
        assertEquals("CONTROL DEVICE", refused.commandType)
        assertNull(confirmation.onAck(8, 0))
    }

    @Test
    fun expectedDeviceEventsConsumeLapseAndRepeat() {
        val events = ExpectedDeviceEvents()
        // Arguments are event code, reservation id and the time of the reservation in
        // milliseconds.
        events.expect(200, 1, 1_000)
        // A record with another event code does not match.
        assertFalse(events.consume(201, "a", 2_000))
        assertTrue(events.consume(200, "a", 2_000))
        // The same record again counts as consumed; another one needs a new reservation.
        assertTrue(events.consume(200, "a", 3_000))
        assertFalse(events.consume(200, "b", 3_000))
        events.expect(200, 2, 1_000)
        // The reservation still holds exactly TTL_MILLIS after it was made; one millisecond later
        // it has lapsed.
        assertTrue(events.consume(200, "c", 1_000 + ExpectedDeviceEvents.TTL_MILLIS))
        events.expect(200, 3, 1_000)
        assertFalse(events.consume(200, "d", 1_001 + ExpectedDeviceEvents.TTL_MILLIS))
        events.expect(200, 4, 1_000)
        // Withdrawing by reservation id drops it before any record arrives.
        events.withdraw(4)
        assertFalse(events.consume(200, "e", 2_000))
    }
}
