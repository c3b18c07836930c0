/*
 * Parses a device's Key=Value option body into a map that keeps insertion order.
 */
package z9.drivers.zkteco.omni.om

/**
 * Reads the device's "Key=Value" pairs separated by commas, tabs or line breaks, e.g.
 * "~DeviceName=AC20,FirmVer=2.3.1\nMachineTZ=+0100". Keys are kept as sent (with a leading
 * "~"); values are Strings, a later pair replacing an earlier one. Throws on a pair without a key
 * and '='.
 */
class CommaSeparatedFormDataDeserializer {

    fun deserialize(body: String): Map<String, Any?> {
        val properties = LinkedHashMap<String, Any?>()
        // Commas, tabs and line breaks all end a pair, so no value can contain them; only the
        // first '=' splits, so "A=b=c" gives A mapped to "b=c".
        for (pair in body.split(',', '\t', '\r', '\n')) {
            if (pair.isBlank()) continue
            val eq = pair.indexOf('=')
            // Keys and values are trimmed, and a blank key, as in "=5" or " =5", fails.
            require(eq > 0 && pair.substring(0, eq).isNotBlank()) { "not a Key=Value pair: $pair" }
            properties[pair.substring(0, eq).trim()] = pair.substring(eq + 1).trim()
        }
        return properties
    }
}
