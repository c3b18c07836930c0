package z9.drivers.zkteco.omni

/** Thrown when every one of the device's Wiegand format slots is in use. */
class MaxDataFormatSlotException(message: String) : Exception(message)
