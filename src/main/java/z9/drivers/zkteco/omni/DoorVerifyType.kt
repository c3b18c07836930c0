package z9.drivers.zkteco.omni

import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.DoorMode
import z9.om.dev.types.DoorModeStaticState

/**
 * The device's Door1VerifyType option: which credentials can open the door. It is written either as
 * a legacy single-mode code or, on devices using the new verify styles, as a 16-character binary
 * bitmask.
 */
object DoorVerifyType {

    /** DeviceOptions key for the door-1 verify type. */
    const val OPTION = "Door1VerifyType"

    /** DeviceOptions key naming the verify styles the device supports. */
    const val NEW_VF_STYLES = "NewVFStyles"

    /** Width of the binary string the firmware stores. */
    const val WIDTH = 16

    // Flag bits, counted from the string's right (LSB) end.
    const val BIT_LOGIC_AND = 0   // 1
    const val BIT_FACE = 1        // 2
    const val BIT_PALM_PRINT = 2  // 4
    const val BIT_PALM_VEIN = 3   // 8
    const val BIT_FINGERPRINT = 4 // 16
    const val BIT_FINGER_VEIN = 5 // 32
    const val BIT_VOICE_PRINT = 6 // 64
    const val BIT_IRIS = 7        // 128
    const val BIT_RETINA = 8      // 256
    const val BIT_PASSWORD = 9    // 512
    const val BIT_CARD = 11       // 2048

    private val BIO_BITS = listOf(
        BIT_FACE, BIT_PALM_PRINT, BIT_PALM_VEIN, BIT_FINGERPRINT,
        BIT_FINGER_VEIN, BIT_VOICE_PRINT, BIT_IRIS, BIT_RETINA,
    )

    // Used when the device doesn't advertise its biometric styles.
    private val DEFAULT_BIO_BITS = listOf(BIT_FACE, BIT_PALM_PRINT, BIT_PALM_VEIN, BIT_FINGERPRINT)

    // Legacy single-mode codes.
    const val CODE_ANY = 0
    const val CODE_PASSWORD_ONLY = 3
    const val CODE_CARD_ONLY = 4
    const val CODE_CARD_OR_PASSWORD = 7
    const val CODE_CARD_AND_PASSWORD = 11
    const val CODE_FACE_ONLY = 15
    const val CODE_PALM_ONLY = 25

    private val BINARY = Regex("^[01]+$")

    /**
     * Whether the device uses the binary bitmask encoding: [newVfStyles] contains a "1", or the
     * reported verify type is itself a full-width binary string.
     */
    fun isNewStyle(newVfStyles: String?, reportedVerifyType: String?): Boolean {
        // Any '1' is enough, even when the rest of the string isn't binary.
        if (newVfStyles != null && '1' in newVfStyles) return true
        return reportedVerifyType != null && reportedVerifyType.length == WIDTH &&
            BINARY.matches(reportedVerifyType)
    }

    /**
     * The biometric bits the device advertises in [newVfStyles], or the defaults when it advertises
     * none or the value isn't binary.
     */
    fun supportedBioBits(newVfStyles: String?): List<Int> {
        if (newVfStyles != null && BINARY.matches(newVfStyles)) {
            val result = BIO_BITS.filter { bit ->
                bit < newVfStyles.length && newVfStyles[newVfStyles.length - 1 - bit] == '1'
            }
            return result.ifEmpty { DEFAULT_BIO_BITS }
        }
        return DEFAULT_BIO_BITS
    }

    /**
     * Build the device verify-type string for a door, or null when its modes can't be expressed.
     * [newStyle] says which encoding the device uses ([isNewStyle]); [bioOnlyTechnology] picks the
     * legacy code for a biometric-only door.
     */
    fun toVerifyType(
        doorMode: DoorMode,
        newStyle: Boolean,
        newVfStyles: String?,
        bioOnlyTechnology: BioTechnology? = null,
    ): String? {
        // Only the access-controlled state (or no static state) uses a verify type.
        if (doorMode.staticState != null &&
            doorMode.staticState != DoorModeStaticState.ACCESS_CONTROLLED) return null
        if (doorMode.requireIdNumWithBio == true) return null

        // Null flags count as false.
        val pin = doorMode.allowUniquePin == true
        val card = doorMode.allowCard == true
        val bio = doorMode.allowBio == true

        val cardAndPin = card && doorMode.requireConfirmingPinWithCard == true
        val bioAndPin = bio && doorMode.requireConfirmingPinWithBio == true
        // requireCardWithBio is ignored when biometrics aren't allowed.
        val cardAndBio = bio && doorMode.requireCardWithBio == true
        // Biometric plus PIN has no form in either encoding.
        if (bioAndPin) return null

        val bioBits = supportedBioBits(newVfStyles)

        // Card AND biometric: only expressible in the new encoding, with a single biometric.
        if (cardAndBio) {
            // The four default biometrics give size 4, so this needs the device to advertise
            // exactly one.
            return if (newStyle && !pin && !cardAndPin && bioBits.size == 1) {
                // Example: card with face alone gives "0000100000000011" (bits 11 and 1 plus the
                // AND bit 0, value 2051).
                bits(true, listOf(BIT_CARD) + bioBits)
            } else {
                null
            }
        }

        if (cardAndPin) {
            // Card-and-PIN can't be combined with a unique PIN or with biometrics.
            if (!pin && !bio) {
                return if (newStyle) bits(true, listOf(BIT_CARD, BIT_PASSWORD)) else CODE_CARD_AND_PASSWORD.toString()
            }
            return null
        }

        val nothing = !card && !pin && !bio
        if (nothing) return null

        if (newStyle) {
            val factors = ArrayList<Int>()
            if (card) factors.add(BIT_CARD)
            if (pin) factors.add(BIT_PASSWORD)
            if (bio) factors.addAll(bioBits)
            // OR semantics, so no AND bit. Card and PIN with the default biometrics set bits 11,
            // 9, 4, 3, 2 and 1, value 2590.
            return bits(false, factors)
        }

        return when {
            // Legacy: card with biometrics maps to CODE_ANY whatever the PIN setting.
            card && bio -> CODE_ANY.toString()
            bio && !pin -> when (bioOnlyTechnology) {
                // An unspecified technology defaults to the face-only code; other technologies
                // have no legacy code.
                null, BioTechnology.FACE -> CODE_FACE_ONLY.toString()
                BioTechnology.PALM -> CODE_PALM_ONLY.toString()
                else -> null
            }
            bio -> null
            card && pin -> CODE_CARD_OR_PASSWORD.toString()
            card -> CODE_CARD_ONLY.toString()
            else -> CODE_PASSWORD_ONLY.toString()
        }
    }

    /**
     * Whether the device's [reported] verify type matches [target]. New-style values compare as the
     * binary numbers they encode, legacy ones as decimal integers. A missing reply never matches.
     */
    fun matches(reported: String?, target: String, newStyle: Boolean): Boolean {
        if (reported == null) return false
        val got = reported.trim()
        // Comparing numerically ignores leading zeros, so "101" matches "0000000000000101".
        return if (newStyle) got.matches(BINARY) && got.toLong(2) == target.toLong(2)
        else got.toIntOrNull() == target.toIntOrNull()
    }

    /** The binary string with the [factors] bits set, plus the AND bit when [and] is true. */
    private fun bits(and: Boolean, factors: List<Int>): String {
        val digits = CharArray(WIDTH) { '0' }
        for (bit in factors) {
            // Every bit passed is below WIDTH, so the index stays in range.
            digits[WIDTH - 1 - bit] = '1'
        }
        if (and) digits[WIDTH - 1 - BIT_LOGIC_AND] = '1'
        return String(digits)
    }
}
