/*
 * Relates Omni models to DevMod values, to reported device names and to firmware filenames. All
 * three public functions go through one DevMod-to-model mapping or one whole-word regex.
 */
package z9.platform.zkteco.omni

import z9.om.dev.DevMod

/**
 * Omni models, named as the device reports its ~DeviceName, and as firmware bundle filenames name
 * them: the model as a separate word in any case, e.g. "omni-ac30-2.3.1.bin".
 */
object ZkOmniSoftwareUpdateFilenameParser {

    enum class Model { AC20, AC30 }

    /**
     * The lookarounds forbid a letter or digit on either side, so "omni-ac30-2.3.1.bin" matches
     * but "xac30" and "ac300" do not.
     */
    private val modelWord = Regex("(?<![A-Za-z0-9])(AC20|AC30)(?![A-Za-z0-9])", RegexOption.IGNORE_CASE)

    /** The device name of the model [devMod] pins; null when it pins none. */
    fun expectedDeviceNameForDevMod(devMod: DevMod?): String? = modelOf(devMod)?.toString()

    /**
     * False for a DevMod that pins no model, whatever the name; otherwise the trimmed name is
     * compared ignoring case.
     */
    fun deviceNameMatchesDevMod(deviceName: String, devMod: DevMod?): Boolean =
        modelOf(devMod) != null && deviceName.trim().equals(modelOf(devMod).toString(), ignoreCase = true)

    /** The one model [filename] names; null when it names none or more than one. */
    fun parseModel(filename: String): Model? =
        modelWord.findAll(filename).map { Model.valueOf(it.value.uppercase()) }.toSet().singleOrNull()

    private fun modelOf(devMod: DevMod?) = when (devMod) {
        DevMod.DOOR_ZK_OMNI_AC20 -> Model.AC20
        DevMod.DOOR_ZK_OMNI_AC30 -> Model.AC30
        else -> null
    }
}
