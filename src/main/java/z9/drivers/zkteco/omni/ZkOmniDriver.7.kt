package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.BioPhoto
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.IntUnique
import z9.om.cred.Cred
import z9.om.cred.bio.BioAspect
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    companion object {
        /** Feature flag: attach face/palm biophotos to a dedicated bio Cred of the holder. */
        private var MULTI_CARD_USER_MODE_ENABLED: Boolean = true

        /**
         * VL Series (VLA) biometric inbound mode:
         * - BIOPHOTO_ONLY: Z9 resolves pin + type, converts payload to BioSample
         * - BIODATA_ONLY: skip the face/palm biophoto image path
         */
        private var VL_BIO_PUSH_MODE: VlBioPushMode = VlBioPushMode.BIOPHOTO_ONLY
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    private val recordDeserializer = RecordDeserializer()

    // Handles inbound biophoto table posts: maps each biophoto record to a biometric technology,
    // finds the credential, and creates or updates the matching BioSample and its data.
    private fun doHandlePostTableRequest_BioPhoto(ctx: Context, session: Session, dev: Door, devState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto")
        DbFacade.beginTransactionIfNotActive(session)

        val body = ctx.body()
        // Both CRLF and LF line endings are accepted, and blank lines are dropped, so an empty
        // body processes nothing and replies "biophoto=0".
        val lines = body.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0
        for (line in lines) {
            // Strip "biophoto " prefix if present
            val recordData = when {
                // The prefix match ignores case and accepts either a space or a tab separator.
                // Lines without the prefix are parsed as they are.
                line.startsWith("biophoto ", ignoreCase = true) -> line.substring("biophoto ".length)
                line.startsWith("biophoto\t", ignoreCase = true) -> line.substring("biophoto\t".length)
                else -> line
            }
            try {
                val biophoto = recordDeserializer.deserialize(recordData, BioPhoto::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: parsed biophoto pin=${biophoto.pin} type=${biophoto.type} size=${biophoto.size}")

                if (biophoto.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no pin, skipping")
                    continue
                }
                if (biophoto.content == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: biophoto has no content, skipping")
                    continue
                }

                // Map ZKTeco biophoto type to Z9 BioTechnology/BioFormat
                val bioTech: BioTechnology
                val bioFormat: BioFormat
                val bioAspect: BioAspect
                when (biophoto.type) {
                    // Types 9 and 0 are both stored as a face JPEG.
                    9, 0 -> { bioTech = BioTechnology.FACE; bioFormat = BioFormat.FACE_JPEG; bioAspect = BioAspect.FACE_PRIMARY }
                    2 -> { bioTech = BioTechnology.FACE_NEAR_INFRARED; bioFormat = BioFormat.FACE_ZK_ACCESS_NIR; bioAspect = BioAspect.FACE_PRIMARY }
                    3 -> { bioTech = BioTechnology.VOICE; bioFormat = BioFormat.VOICE_ZK_ACCESS; bioAspect = BioAspect.VOICE_PRIMARY }
                    4 -> { bioTech = BioTechnology.IRIS; bioFormat = BioFormat.IRIS_ZK_ACCESS; bioAspect = BioAspect.IRIS_RIGHT }
                    5 -> { bioTech = BioTechnology.RETINA; bioFormat = BioFormat.RETINA_ZK_ACCESS; bioAspect = BioAspect.RETINA_RIGHT }
                    // Types 6, 8 and 10 all map to PALM_RIGHT with PALM_JPEG, so for one Cred they
                    // share a single BioSample, and the last one posted replaces the others.
                    6 -> { bioTech = BioTechnology.PALM_PRINT; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    8 -> { bioTech = BioTechnology.PALM_VEIN; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    10 -> { bioTech = BioTechnology.PALM; bioFormat = BioFormat.PALM_JPEG; bioAspect = BioAspect.PALM_RIGHT }
                    7 -> { bioTech = BioTechnology.FINGER_VEIN; bioFormat = BioFormat.FINGER_VEIN_ZK_ACCESS; bioAspect = BioAspect.FINGER_VEIN_INDEX_RIGHT }
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: unsupported biophoto type=${biophoto.type}, skipping")
                        continue
                    }
                }

                // Optional VL routing mode: skip face/palm image-path writes.
                if ((bioTech == BioTechnology.FACE || bioTech == BioTechnology.PALM) &&
                    VL_BIO_PUSH_MODE == VlBioPushMode.BIODATA_ONLY
                ) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: skipping VL $bioTech biophoto inbound (VL_BIO_PUSH_MODE=BIODATA_ONLY)")
                    // Skipped face/palm records still count toward the reply total, so the device
                    // sees them as handled.
                    processedCount++
                    continue
                }

                // Look up the credential associated with this PIN
                val pin = biophoto.pin!!

                // If no Cred resolves for the pin, the record is skipped without being counted.
                val targetCred: Cred = lookupCredForBioPin(session, pin, devState, logPrefix, "doHandlePostTableRequest_BioPhoto", credlessHolderBioFormats(bioTech)) ?: continue

                // Multi-card mode: attach face/palm biophotos to a dedicated bio Cred of the
                // holder, falling back to the looked-up Cred.
                val cred: Cred = when (bioTech) {
                    // Falls back to the looked-up Cred when it has no holder or when no bio Cred
                    // can be found or created.
                    BioTechnology.FACE -> if (MULTI_CARD_USER_MODE_ENABLED) {
                        val holder = targetCred.credHolder
                        if (holder != null) findOrCreateBioCred(session, holder, targetCred, BioFormat.FACE_ZK_ACCESS, BioFormat.FACE_JPEG, logPrefix) ?: targetCred
                        else targetCred
                    } else {
                        targetCred
                    }
                    BioTechnology.PALM -> if (MULTI_CARD_USER_MODE_ENABLED) {
                        val holder = targetCred.credHolder
                        if (holder != null) findOrCreateBioCred(session, holder, targetCred, BioFormat.PALM_ZK_ACCESS, BioFormat.PALM_JPEG, logPrefix) ?: targetCred
                        else targetCred
                    } else {
                        targetCred
                    }
                    else -> targetCred
                }

                // Check if a BioSample already exists for this credential with same aspect+format
                val existingSample = cred.bioSamples.firstOrNull {
                    it.aspect == bioAspect && it.format == bioFormat
                }

                val bioSample: BioSample
                val isNewSample: Boolean
                if (existingSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: updating existing BioSample unid=${existingSample.unid} for cred=${cred.unid}")
                    bioSample = existingSample
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: creating new BioSample for cred=${cred.unid}")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewSample = true
                }
                // A missing index is stored as 0.
                bioSample.num = biophoto.index ?: 0
                bioSample.enabled = true
                bioSample.technology = bioTech
                bioSample.aspect = bioAspect
                bioSample.format = bioFormat
                bioSample.duress = false
                // The enrollment time and enrolledBy are reset on every update, not only on
                // creation.
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${dev.name ?: dev.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED

                // A new sample is saved and flushed before its data is built from it. Existing
                // samples are only saved again below.
                if (isNewSample) {
                    cred.bioSamples.add(bioSample)
                    session.save(bioSample)
                    session.flush()
                }

                // Reuse the sample's existing data or create new data for it.
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                bioSampleData.bytesBase64 = biophoto.content
                // bytesLen follows the decoded bytes, so it is null when decoding gives null.
                val decoded = bioSampleData.bytes
                bioSampleData.bytesLen = decoded?.size
                bioSampleData.account = cred.account

                // Wire up the data relationship before save.
                bioSample.data = bioSampleData

                // saveOrUpdate handles both new and existing samples.
                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark the BioSampleData as already synced with its remote tag.
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // Sync state is recorded only when a remote tag can be built. Otherwise the data
                // is saved without any sync entry.
                if (remoteTag != null) {
                    val syncSpec = SyncUpdateSpec.buildUpdate(bioSampleData as IntUnique, remoteTag, null)
                    devState.syncStateTracker.execute(session, syncSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")
            } catch (e: Exception) {
                // A failing record is logged and skipped, and the loop goes on with the rest.
                // Changes already flushed for earlier records stay in the session.
                logger.warn("${logPrefix}doHandlePostTableRequest_BioPhoto: failed to process record: $e", e)
            }
        }

        val result = "biophoto=${processedCount}"
        logger.info("${logPrefix}doHandlePostTableRequest_BioPhoto: $result")
        // The reply is always 200, even when every record failed or was skipped. Only the count
        // reflects the outcome.
        ctx.status(200).result(result)
    }

}
