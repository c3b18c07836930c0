/*
 * Maps the numeric event field of an rtlog record to named constants. Numbers not listed here have
 * no constant, so callers of of must handle null for unknown events.
 */
package z9.drivers.zkteco.omni.om.records

/** The event numbers the device reports in an rtlog record's event field. */
enum class EventCode(val code: Int) {
    /** A credential verified and the door opened. */
    VERIFY_OPEN(0),
    /** The first-card user opened the door. */
    FIRST_CARD_OPEN(1),
    /** A multi-card combination opened the door. */
    MULTI_CARD_OPEN(2),
    /** The door opened for a duress finger or password (a duress alarm follows). */
    DURESS_OPEN(3),
    UNREGISTERED_CARD(10),
    /** The user is not allowed at this time. */
    INVALID_TIME_ZONE(11),
    /** The user is outside its start/end time. */
    USER_EXPIRED(12),
    ANTI_PASSBACK(13),
    /** The multi-card combination was not completed. */
    MULTI_CARD_FAILED(14),
    /** The credential was presented but failed verification (e.g. wrong password). */
    VERIFY_FAILED(15),
    /** The card is marked lost. */
    CARD_LOST(16),
    DOOR_OPENED(20),
    DOOR_CLOSED(21),
    DOOR_FORCED_OPEN(22),
    DOOR_HELD_OPEN(23),
    /** A remote momentary unlock (CONTROL DEVICE 01010105). */
    REMOTE_OPEN(30),
    /** A remote cancel of a lockdown (CONTROL DEVICE 06010000). */
    REMOTE_UNLOCK(31),
    /** A remote lockdown (CONTROL DEVICE 06010100). */
    REMOTE_LOCK(32),
    /** A remote close releasing a hold-open (CONTROL DEVICE 01010100). */
    CLOSE_DOOR_REMOTELY(33),
    DURESS_ALARM(40),
    TAMPER_ALARM(41);

    /**
     * of scans the entries linearly, e.g. of(21) gives DOOR_CLOSED and of(5) gives null.
     */
    companion object {
        /** The constant with [code], or null for a number this driver does not know. */
        fun of(code: Int): EventCode? = entries.firstOrNull { it.code == code }
    }
}
