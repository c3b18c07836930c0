/*
 * Writes a data object as the Key=Value lines replied to the device, reading its primary
 * constructor by reflection.
 */
package z9.drivers.zkteco.omni.om

import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

/**
 * Writes an object's primary constructor properties, in order, as "Key=Value" lines, the key
 * being the property name with its first letter upper-cased, e.g. "RegistryCode=ab12\n".
 */
class PropertiesSerializer {

    fun serialize(obj: Any): String {
        val type = obj::class
        val properties = type.memberProperties.associateBy { it.name }
        val constructor = type.primaryConstructor ?: throw IllegalArgumentException("no primary constructor: $type")
        // Constructor parameter order sets the line order. Each parameter needs a member property
        // of the same name, or getValue throws, and a null value is written empty, as "Key=\n".
        return constructor.parameters.joinToString("") { parameter ->
            val name = parameter.name!!
            name.replaceFirstChar { it.uppercaseChar() } + "=" + (properties.getValue(name).getter.call(obj) ?: "") + "\n"
        }
    }
}
