/*
 * Converts in both directions between the host's finger aspects and the device's numeric finger
 * ids. One ordered list serves both directions: its index is the device id, so the two directions
 * always agree.
 */
package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.om.cred.bio.BioAspect

/** The device's finger ids 0-9: left little finger to left thumb, then right thumb to right little finger. */
object BioAspectMapping {

    private val fingers = listOf(
        BioAspect.FINGER_LITTLE_LEFT, BioAspect.FINGER_RING_LEFT, BioAspect.FINGER_MIDDLE_LEFT,
        BioAspect.FINGER_INDEX_LEFT, BioAspect.FINGER_THUMB_LEFT, BioAspect.FINGER_THUMB_RIGHT,
        BioAspect.FINGER_INDEX_RIGHT, BioAspect.FINGER_MIDDLE_RIGHT, BioAspect.FINGER_RING_RIGHT,
        BioAspect.FINGER_LITTLE_RIGHT
    )

    /** The finger of device finger id [fingerId] (0-9, without the duress flag); null for another id. */
    fun fingerIdToAspect(fingerId: Int): BioAspect? = fingers.getOrNull(fingerId)

    /** The device finger id of [aspect], with the duress flag when [duress]; null when it is no finger. */
    fun aspectToFingerId(aspect: BioAspect, duress: Boolean): Int? {
        // indexOf returns -1 for any aspect that is not in the list, and that becomes null on the
        // next line.
        val fingerId = fingers.indexOf(aspect)
        if (fingerId < 0) return null
        // The flag is ORed on top of the 0-9 index, so a flagged id must have the flag removed
        // before fingerIdToAspect can map it.
        return if (duress) fingerId or TemplateV10.DURESS_FINGER_FLAG else fingerId
    }
}
