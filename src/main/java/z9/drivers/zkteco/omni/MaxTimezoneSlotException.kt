package z9.drivers.zkteco.omni

/** Thrown when every one of the device's time zone slots is in use. */
class MaxTimezoneSlotException(message: String) : Exception(message)
