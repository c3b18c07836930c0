/*
 * Checks how a door mode is turned into the device's verify type. `toVerifyType` takes the mode,
 * whether the device uses the new bitmask style, the advertised biometric list and an optional
 * biometric technology, and gives either a decimal legacy code, a 16-character bit string, or null
 * when the device has no form for the mode. `isNewStyle` picks the style from the device's
 * reported values, and `matches` compares a reported value with the wanted one.
 */
package z9.drivers.zkteco.omni

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState

class DoorVerifyTypeTest {

    /**
     * Builds a mode from the three allow flags, and `build` sets any further requirement.
     */
    private fun mode(card: Boolean = false, pin: Boolean = false, bio: Boolean = false, build: DoorMode.() -> Unit = {}) =
        DoorMode().apply { allowCard = card; allowUniquePin = pin; allowBio = bio; build() }

    @Test
    fun legacyCodes() {
        // Legacy results are decimal codes; card alone, card or PIN, and PIN alone each get their
        // own code.
        assertEquals("4", DoorVerifyType.toVerifyType(mode(card = true), false, null))
        assertEquals("7", DoorVerifyType.toVerifyType(mode(card = true, pin = true), false, null))
        assertEquals("3", DoorVerifyType.toVerifyType(mode(pin = true), false, null))
        assertEquals("11", DoorVerifyType.toVerifyType(mode(card = true) { requireConfirmingPinWithCard = true }, false, null))
        assertEquals("0", DoorVerifyType.toVerifyType(mode(card = true, bio = true), false, null))
        assertEquals("15", DoorVerifyType.toVerifyType(mode(bio = true), false, null))
        // A technology argument changes the biometric code, and a technology with no legacy code
        // gives null.
        assertEquals("25", DoorVerifyType.toVerifyType(mode(bio = true), false, null, BioTechnology.PALM))
        assertNull(DoorVerifyType.toVerifyType(mode(bio = true), false, null, BioTechnology.IRIS))
    }

    @Test
    fun newStyleBitmasks() {
        // New-style results are 16 binary digits, one bit per way of verifying.
        assertEquals("0000101000011110", DoorVerifyType.toVerifyType(mode(card = true, pin = true, bio = true), true, null))
        assertEquals("0000101000000001", DoorVerifyType.toVerifyType(mode(card = true) { requireConfirmingPinWithCard = true }, true, null))
        // Card AND biometric needs exactly one advertised biometric.
        assertEquals("0000100000000011", DoorVerifyType.toVerifyType(mode(bio = true) { requireCardWithBio = true }, true, "10"))
        assertNull(DoorVerifyType.toVerifyType(mode(bio = true) { requireCardWithBio = true }, true, null))
        // The advertised string is read position by position; "10000" yields only the fingerprint
        // bit.
        assertEquals(listOf(DoorVerifyType.BIT_FINGERPRINT), DoorVerifyType.supportedBioBits("10000"))
        // A bitmask reported by either argument marks the device new style; "000" with "4" does
        // not.
        assertTrue(DoorVerifyType.isNewStyle("0001", null))
        assertTrue(DoorVerifyType.isNewStyle(null, "0000100000000000"))
        assertFalse(DoorVerifyType.isNewStyle("000", "4"))
    }

    @Test
    fun modesWithNoForm() {
        // A locked static state, a confirming PIN with biometric, an ID number with biometric, no
        // allowed method, or a confirming PIN combined with PIN alone each have no verify type.
        assertNull(DoorVerifyType.toVerifyType(mode(card = true) { staticState = DoorModeStaticState.LOCKED }, true, null))
        assertNull(DoorVerifyType.toVerifyType(mode(bio = true) { requireConfirmingPinWithBio = true }, true, null))
        assertNull(DoorVerifyType.toVerifyType(mode(card = true) { requireIdNumWithBio = true }, false, null))
        assertNull(DoorVerifyType.toVerifyType(mode(), false, null))
        assertNull(DoorVerifyType.toVerifyType(mode(card = true, pin = true) { requireConfirmingPinWithCard = true }, false, null))
    }

    @Test
    fun matchesComparesNumerically() {
        // Values are compared as numbers after trimming, so leading zeros and spaces do not
        // matter; the third argument chooses binary or decimal reading, and null never matches.
        assertTrue(DoorVerifyType.matches("101", "0000000000000101", true))
        assertTrue(DoorVerifyType.matches(" 04 ", "4", false))
        assertFalse(DoorVerifyType.matches(null, "4", false))
        assertFalse(DoorVerifyType.matches("4", "7", false))
    }
}
