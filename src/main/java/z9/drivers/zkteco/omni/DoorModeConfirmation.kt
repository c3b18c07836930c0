package z9.drivers.zkteco.omni

import z9.om.dev.types.DoorMode
import java.io.Serializable

/**
 * Tracks uplinked CONTROL DEVICE and SET OPTIONS commands for a door mode until the
 * device has acknowledged them.
 *
 * [onAck] is fed every ACK's command id and return value. A non-negative return value
 * counts as applied; a negative one means the device refused the command, which ends
 * tracking with a [Outcome.Refused]. Once every expected command has been acknowledged,
 * tracking ends with a [Outcome.Confirmed].
 */
class DoorModeConfirmation : Serializable {
    companion object {
        private const val serialVersionUID = 1L
    }

    /**
     * The result of tracking a door mode. [Refused.commandType] names the command the
     * device refused ("SET OPTIONS" or "CONTROL DEVICE") and [Refused.returnValue] is
     * the negative code it returned.
     */
    sealed class Outcome {
        data class Confirmed(val doorMode: z9.om.dev.types.DoorMode) : Outcome()
        data class Refused(
            val doorMode: z9.om.dev.types.DoorMode,
            val commandType: String,
            val returnValue: Int,
        ) : Outcome()
    }

    private var doorMode: DoorMode? = null
    private var awaitingSetOptions = false
    private var setOptionsCommandId: Int? = null
    private var awaitingStaticState = false
    private val staticStateCommandIds = HashSet<Int>()
    private var lastStaticStateCommandId: Int? = null

    /**
     * Arm tracking for a door mode, discarding any previous tracking.
     *
     * @return the `doorMode` when nothing is to be awaited (`setOptions` and `staticState`
     *   both false), so the caller can use it immediately. Otherwise null (the verdict
     *   comes through [onAck]).
     */
    @Synchronized
    fun expect(
        doorMode: DoorMode,
        setOptions: Boolean,
        staticState: Boolean,
    ): DoorMode? {
        clear()
        // Nothing is left armed here, so every ack returns null until the next expect.
        if (!setOptions && !staticState) return doorMode
        this.doorMode = DoorMode(doorMode)
        awaitingSetOptions = setOptions
        awaitingStaticState = staticState
        return null
    }

    /**
     * Records [commandId] as the SET OPTIONS uplink to await, if one is expected.
     */
    @Synchronized
    fun setOptionsSent(commandId: Int) {
        // Ids sent while no mode is armed, such as after an outcome, are ignored.
        if (doorMode == null) return
        if (awaitingSetOptions) setOptionsCommandId = commandId
    }

    /**
     * Records [commandId] as one of the CONTROL DEVICE uplinks to await; [last] marks the
     * final one, whose ack ends the wait for this part.
     */
    @Synchronized
    fun staticStateSent(commandId: Int, last: Boolean) {
        if (doorMode == null) return
        if (!awaitingStaticState) return
        staticStateCommandIds.add(commandId)
        if (last) lastStaticStateCommandId = commandId
    }

    /**
     * Process a single command ack.
     *
     * @return a [Outcome.Confirmed] outcome only when the last pending prerequisite is
     *   satisfied, or a [Outcome.Refused] outcome when a tracked command returned a
     *   negative code. Irrelevant acks return null.
     */
    @Synchronized
    fun onAck(commandId: Int, returnValue: Int): DoorModeConfirmation.Outcome? {
        val mode = doorMode ?: return null
        val isSetOptions = setOptionsCommandId?.let { commandId == it } ?: false
        // remove() is true only the first time, so a repeated ack of the same id is ignored.
        val isStaticState = staticStateCommandIds.remove(commandId)
        if (!isSetOptions && !isStaticState) return null
        // A refusal of either part ends all tracking, so acks still in flight then return null.
        if (returnValue < 0) {
            clear()
            return DoorModeConfirmation.Outcome.Refused(mode, if (isSetOptions) "SET OPTIONS" else "CONTROL DEVICE", returnValue)
        }
        if (isSetOptions) {
            awaitingSetOptions = false
            setOptionsCommandId = null
        }
        // Only the ack of the id marked last ends the CONTROL DEVICE wait. Acks of earlier ids are
        // just removed from the set.
        if (isStaticState && lastStaticStateCommandId?.let { commandId == it } == true) {
            awaitingStaticState = false
        }
        // Confirmation needs both expected parts acknowledged. An expected part whose command id
        // was never recorded keeps this returning null.
        if (awaitingSetOptions || awaitingStaticState) return null
        // Cleared before returning so that later acks from this batch cannot produce a second
        // outcome.
        clear()
        return DoorModeConfirmation.Outcome.Confirmed(mode)
    }

    @Synchronized
    fun clear() {
        doorMode = null
        awaitingSetOptions = false
        setOptionsCommandId = null
        awaitingStaticState = false
        staticStateCommandIds.clear()
        lastStaticStateCommandId = null
    }
}
