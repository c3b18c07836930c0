/*
 * Gives each credential holder type a multi-card group number between 1 and 99. A type gets its
 * group the first time one is asked for, keeps it on every later request, and loses it only when
 * clear empties the map. getGroup only reads the map and never allocates.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable

/** The device multi-card group of each CredHolderType, by CredHolderType unid. */
class CredHolderTypeGroupMap(@Suppress("UNUSED_PARAMETER") logPrefix: String) : Serializable {

    private val groupsByType = HashMap<Int, Int>()

    fun getGroup(credHolderTypeUnid: Int): Int? = groupsByType[credHolderTypeUnid]

    /** The group of the type, claiming the lowest free one when it has none. */
    fun assignNextGroup(credHolderTypeUnid: Int): Int {
        // A type that already has a group keeps it, so repeated calls return the same number.
        groupsByType[credHolderTypeUnid]?.let { return it }
        // Tries each candidate against all assigned values in turn. For example, with groups 1 and
        // 2 taken, 3 is returned.
        val group = (FIRST_GROUP..MAX_GROUP).firstOrNull { it !in groupsByType.values }
            ?: throw MaxCredHolderTypeGroupException(
                "no free multi-card group for credHolderType $credHolderTypeUnid: groups $FIRST_GROUP..$MAX_GROUP are all in use")
        groupsByType[credHolderTypeUnid] = group
        return group
    }

    fun clear() = groupsByType.clear()

    companion object {
        private const val serialVersionUID = 1L

        /** Users of a type without a group are sent with [NO_GROUP]. */
        const val NO_GROUP = 0
        const val FIRST_GROUP = 1
        const val MAX_GROUP = 99
    }
}
