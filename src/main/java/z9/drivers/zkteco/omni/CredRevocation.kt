package z9.drivers.zkteco.omni

import z9.om.sync.SyncStateElement

/**
 * The revocation set of one label-B cred-reset, kept as one value so every consumer
 * works from the same captured values:
 *
 *  - [pin]/[cardNoHex] name the device row the reset concerns,
 *  - [bioElements] are the biometric sync elements the reset covers,
 *  - [perCardOnly] marks a reset that affects only the card rather than the whole PIN,
 *  - [cardStillCarriedBy] is the holder that still carries the card, if any, and
 *  - [keptByCredHolderGrant] marks a holder that is kept in place by its own grant.
 */
internal data class CredRevocation(
    val pin: Int,
    val cardNoHex: String?,
    val perCardOnly: Boolean,
    val bioElements: List<SyncStateElement>,
    val cardStillCarriedBy: Int? = null,
    val keptByCredHolderGrant: Boolean = false,
)
