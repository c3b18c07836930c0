package z9.drivers.zkteco.omni

import java.io.Serializable
import java.util.ArrayDeque

/**
 * The FIFO the static door state is written through. [reconcile] stages the ordered commands that
 * take the door to a target state, [next] hands them out one at a time under fresh command ids, and
 * [onAck] records each command's acceptance; the target counts as applied once its last command is
 * accepted without an earlier refusal.
 */
class DoorStaticStateQueue : Serializable {

    /**
     * A queued command: the [param] value to send under [commandId]. [last] marks the command whose
     * acceptance completes the target state.
     */
    data class Sent(val commandId: Int, val param: String, val last: Boolean)

    private val pending = ArrayDeque<String>()
    private var pendingTarget: DoorStaticState? = null
    private val inFlight = HashSet<Int>()
    private var lastCommandId: Int? = null
    private var refused = false
    private var handedOut = false

    /** The static state the door is known to be in, or null when it is unknown. */
    var applied: DoorStaticState? = null
        /**
         * Synchronized so reads see the state written under the queue's lock.
         */
        @Synchronized get
        private set

    /** Build the ordered commands taking a door from [applied] to [target], and stage them. */
    @Synchronized
    fun reconcile(target: DoorStaticState): List<String> {
        // Commands of an earlier burst are still unacknowledged, or only some of them were handed out,
        // so the door's state is unknown; drop their tracking.
        if (inFlight.isNotEmpty() || (handedOut && pending.isNotEmpty())) {
            applied = null
            inFlight.clear()
        }
        // With applied null here, every state that isn't the target is released again.
        val commands = DoorStaticState.commands(target, applied)
        // Commands of an earlier burst not yet handed out are discarded and never sent.
        pending.clear()
        pending.addAll(commands)
        pendingTarget = target
        lastCommandId = null
        refused = false
        handedOut = false
        // Nothing to send: the door is already in the target state.
        if (pending.isEmpty()) applied = target
        return commands
    }

    /**
     * The next command to send under a fresh id from [nextCommandId], or null once all staged
     * commands have been handed out.
     */
    @Synchronized
    fun next(nextCommandId: () -> Int): Sent? {
        val param = pending.pollFirst() ?: return null
        val commandId = nextCommandId()
        inFlight.add(commandId)
        handedOut = true
        val last = pending.isEmpty()
        // Only the final command of a burst carries lastCommandId, so accepting earlier ones never
        // applies the target.
        if (last) lastCommandId = commandId
        return Sent(commandId, param, last)
    }

    /**
     * Record a command's acceptance. A negative [returnValue] is a refusal and leaves the state
     * unknown; accepting the last command applies the pending target unless an earlier one was refused.
     */
    @Synchronized
    fun onAck(commandId: Int, returnValue: Int) {
        // Ignore acknowledgements for commands not in flight, e.g. from a superseded burst.
        if (!inFlight.remove(commandId)) return
        if (returnValue < 0) {
            refused = true
            applied = null
        } else if (commandId == lastCommandId) {
            // Acks may arrive in any order. If an earlier command's refusal comes after this,
            // applied drops back to null.
            applied = if (refused) null else pendingTarget
            lastCommandId = null
        }
    }

    /**
     * A lockdown was cancelled outside this queue. Clears a tracked [DoorStaticState.LOCKED] state and
     * returns true; false when the door wasn't tracked as locked.
     */
    @Synchronized
    fun lockdownCancelledElsewhere(): Boolean {
        // Any other tracked state, including unknown, is left as is.
        if (applied != DoorStaticState.LOCKED) return false
        applied = null
        return true
    }

    /** Drop all tracking. */
    @Synchronized
    fun reset() {
        pending.clear()
        pendingTarget = null
        inFlight.clear()
        lastCommandId = null
        refused = false
        applied = null
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
