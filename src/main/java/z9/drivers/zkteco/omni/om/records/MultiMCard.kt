/*
 * Describes multi-card combinations; group2 to group5 default to 0, so a two-group rule needs only
 * group1 and group2. ALL is the single delete-everything value.
 */
package z9.drivers.zkteco.omni.om.records

/**
 * A multi-card combination (`multimcard` row): door [doorId] opens when users of the groups
 * present together; a group appears once per user it needs, 0 for an unused place.
 */
data class MultiMCard(
    val index: Int,
    val doorId: Int,
    val group1: Int,
    val group2: Int = 0,
    val group3: Int = 0,
    val group4: Int = 0,
    val group5: Int = 0
)

/** Deletes multi-card rows; [ALL] deletes every one. */
class MultiMCardDelete private constructor() {
    companion object {
        val ALL = MultiMCardDelete()
    }
}
