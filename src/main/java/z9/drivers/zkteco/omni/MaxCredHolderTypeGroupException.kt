package z9.drivers.zkteco.omni

/** Thrown when every one of the device's multi-card groups is in use. */
class MaxCredHolderTypeGroupException(message: String) : Exception(message)
