package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.EventCode
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState

/**
 * The static state an Omni door can be held in. Each state is driven by sending one or more
 * parameter values to the device, built by [commands].
 */
enum class DoorStaticState {
    /** No static state is asserted (access-controlled). */
    NONE,
    LOCKED,
    UNLOCKED;

    companion object {
        /** Parameter value that locks the door down; [CANCEL_LOCKDOWN] releases it. */
        const val LOCKDOWN = "06010100"
        const val CANCEL_LOCKDOWN = "06010000"

        /** Parameter value that holds the door open. */
        const val HOLD_OPEN = "010101FF"

        /** Parameter value that closes the door, releasing a hold-open. */
        const val CLOSE = "01010100"

        /** The static state a device mode denotes (anything else is treated as access-controlled). */
        fun of(doorMode: DoorMode): DoorStaticState = when (doorMode.staticState) {
            DoorModeStaticState.LOCKED -> LOCKED
            DoorModeStaticState.UNLOCKED -> UNLOCKED
            else -> NONE
        }

        /**
         * The ordered parameter values that take a door from [applied] to [target]. A null [applied]
         * means the door's current state is unknown, so every state that isn't the target is released.
         */
        fun commands(target: DoorStaticState, applied: DoorStaticState?): List<String> {
            val commands = ArrayList<String>()
            // Release the states being left first, then assert the target.
            if (target != LOCKED && (applied == null || applied == LOCKED)) commands.add(CANCEL_LOCKDOWN)
            if (target != UNLOCKED && (applied == null || applied == UNLOCKED)) commands.add(CLOSE)
            // An unknown applied state sends LOCKDOWN again; an already locked door gets nothing.
            if (target == LOCKED && applied != LOCKED) commands.add(LOCKDOWN)
            // HOLD_OPEN is sent whenever the target is UNLOCKED, even if already applied, so an
            // UNLOCKED target never yields an empty list.
            if (target == UNLOCKED) commands.add(HOLD_OPEN)
            return commands
        }

        /** The device event that confirms [param] took effect, or null when none is expected. */
        fun deviceEventFor(param: String): Int? = when (param) {
            // HOLD_OPEN expects no event and falls through to null.
            CLOSE -> EventCode.CLOSE_DOOR_REMOTELY.code
            CANCEL_LOCKDOWN -> EventCode.REMOTE_UNLOCK.code
            LOCKDOWN -> EventCode.REMOTE_LOCK.code
            else -> null
        }
    }
}
