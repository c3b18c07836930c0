/*
 * Builds an instance of a given record class from one uploaded device record by reflection. Fields
 * are first gathered into a map keyed by lowercase name, then each primary constructor parameter
 * is filled from it by name.
 */
package z9.drivers.zkteco.omni.om.records

import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import kotlin.reflect.full.primaryConstructor

/**
 * Reads the records the device uploads: `key=value` fields separated by tabs or line breaks,
 * e.g. "time=2024-01-02 03:04:05\tpin=7\tevent=0". Keys match the primary constructor
 * parameters of the record class ignoring case; unknown keys are ignored, and a key given again
 * (a later line) replaces the earlier value; an empty number is null. Throws on a field without '=', a value that does
 * not convert, or a missing required field.
 */
class RecordDeserializer {

    fun <T : Any> deserialize(text: String, type: KClass<T>): T {
        val fields = HashMap<String, String>()
        for (field in text.split('\t', '\n', '\r')) {
            if (field.isBlank()) continue
            val eq = field.indexOf('=')
            require(eq > 0) { "not a key=value field: $field" }
            // Keys are trimmed and lowercased but values are stored as sent, so a String value
            // keeps its spaces, while numbers are trimmed only at conversion.
            fields[field.substring(0, eq).trim().lowercase()] = field.substring(eq + 1)
        }
        val constructor = type.primaryConstructor ?: throw IllegalArgumentException("no primary constructor: $type")
        val args = HashMap<KParameter, Any?>()
        for (parameter in constructor.parameters) {
            val value = fields[parameter.name!!.lowercase()]
            if (value == null) {
                // An absent field is left out of callBy so the parameter's default applies;
                // RtLog.event has no default, so an rtlog without event fails here.
                require(parameter.isOptional) { "missing field ${parameter.name} for ${type.simpleName}" }
                continue
            }
            args[parameter] = when (parameter.type.classifier) {
                String::class -> value
                // The device leaves a field it has no value for empty.
                else -> if (value.isBlank() && parameter.type.isMarkedNullable) null
                        else if (parameter.type.classifier == Long::class) value.trim().toLong()
                        else value.trim().toInt()
            }
        }
        return constructor.callBy(args)
    }
}
