package z9.drivers.zkteco.omni

/** Thrown when every one of the device's holiday type slots is in use. */
class MaxHolTypeSlotException(message: String) : Exception(message)
