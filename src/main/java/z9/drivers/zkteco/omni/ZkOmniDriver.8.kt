package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.CommaSeparatedFormDataDeserializer
import z9.drivers.zkteco.omni.om.records.BioData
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
class ZkOmniDriver: DriverBase() {

    private val recordDeserializer = RecordDeserializer()

    companion object {
        private var MULTI_CARD_USER_MODE_ENABLED = true
        // With BIOPHOTO_ONLY as the default, biodata posts are parsed and counted but never
        // written to the database.
        private var VL_BIO_PUSH_MODE = VlBioPushMode.BIOPHOTO_ONLY
    }

    enum class VlBioPushMode {
        BIOPHOTO_ONLY,
        BIODATA_ONLY
    }

    private fun doHandleGetPing(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing")
        }

        // Holds the time of the last ping in epoch milliseconds.
        doorState.lastPing = System.currentTimeMillis()

        val result = "OK"
        if (logger.isDebugEnabled) {
            logger.debug("${logPrefix}doHandleGetPing: $result")
        }
        ctx.status(200).result(result)
    }

    private fun doHandlePostTableRequest_Options(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_Options")

        val rawData = ctx.body()
        logger.info("${logPrefix}doHandlePostTableRequest_Options: $rawData")

        val deserializer = CommaSeparatedFormDataDeserializer()
        val formData = try {
            deserializer.deserialize(ctx.body())
        } catch (e: Exception) {
            logger.warn("${logPrefix}doHandlePostTableRequest_Options: Unable to deserialize form data: $e", e)
            // A body that fails to parse gets a 400 with registry=error. Any parsable body gets
            // "OK".
            ctx.status(400).result("registry=error\nError=Unable to deserialize form data")
            return
        }

        val result = "OK"

        logger.info("${logPrefix}doHandlePostTableRequest_Options: $result")
        ctx.status(200).result(result)
    }

    /**
     * Handles an inbound `biodata` table post.
     *
     * Each non-blank line of the body is one record. For each record that has
     * a pin and template bytes, the Cred for the pin is looked up and the
     * Base64 template is stored as a `BioSample` + `BioSampleData`, tagged
     * FACE_ZK_ACCESS for Type=0 or Type=9 and PALM_ZK_ACCESS for Type=10.
     * Any other type is logged and skipped. In BIOPHOTO_ONLY mode supported
     * records are counted but not stored.
     */
    private fun doHandlePostTableRequest_BioData(ctx: Context, session: Session, door: Door, doorState: DoorState, logPrefix: String) {
        logger.info("${logPrefix}doHandlePostTableRequest_BioData")

        // The per-record saves and flushes below run inside this transaction.
        DbFacade.beginTransactionIfNotActive(session)

        val rawData = ctx.body()
        // Splits on LF or CRLF and drops blank lines. An empty body loops zero times and replies
        // "biodata=0".
        val rawLines = rawData.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processed = 0
        for (rawLine in rawLines) {
            // Strip a leading `biodata ` or `biodata\t` table-name prefix if present.
            val recordText = when {
                // The prefix match ignores case and removes exactly one space or tab, so "BIODATA
                // Pin=1" becomes "Pin=1". Lines without the prefix are parsed as they are.
                rawLine.startsWith("biodata ", ignoreCase = true) -> rawLine.substring("biodata ".length)
                rawLine.startsWith("biodata\t", ignoreCase = true) -> rawLine.substring("biodata\t".length)
                else -> rawLine
            }

            // Each record has its own try, so a record that fails is logged and skipped while the
            // rest of the batch still runs. The reply stays 200.
            try {
                val bioData = recordDeserializer.deserialize(recordText, BioData::class)
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: parsed ${bioData}")

                val pinRaw = bioData.pin
                if (pinRaw == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no pin, skipping")
                    continue
                }

                val tmpB64 = bioData.tmp
                if (tmpB64 == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_BioData: biodata has no template bytes, skipping")
                    continue
                }

                // (BioTechnology, BioFormat, BioAspect) per known Type discriminator.
                // Face: Type=0 or Type=9. Palm: Type=10. Everything else is
                // skipped with a warning.
                val mapping = when (bioData.type) {
                    10 -> Triple(BioTechnology.PALM, BioFormat.PALM_ZK_ACCESS, BioAspect.PALM_RIGHT)
                    9, 0 -> Triple(BioTechnology.FACE, BioFormat.FACE_ZK_ACCESS, BioAspect.FACE_PRIMARY)
                    else -> {
                        logger.warn("${logPrefix}doHandlePostTableRequest_BioData: no template BioFormat for biodata type=${bioData.type}, skipping (only PALM/FACE templates supported today)")
                        continue
                    }
                }
                val (apiTech, primaryFormat, primaryAspect) = mapping

                // In biophoto-only mode the template is counted but not stored.
                if (VL_BIO_PUSH_MODE == VlBioPushMode.BIOPHOTO_ONLY) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: skipping VL $primaryFormat biodata inbound (VL_BIO_PUSH_MODE=BIOPHOTO_ONLY)")
                    // Records are counted even though nothing is stored, so the reply reports
                    // accepted records in this mode too.
                    processed++
                    continue
                }

                // Look up the Cred for the pin. In multi-card user mode the
                // template goes onto a per-technology bio Cred of the same
                // holder when one can be found or created; otherwise it stays
                // on the looked-up Cred.
                val resolved = lookupCredForBioPin(session, pinRaw, doorState, logPrefix, "doHandlePostTableRequest_BioData", credlessHolderBioFormats(primaryFormat))
                    ?: continue
                // The target is the looked-up Cred unless multi-card mode is on, the Cred has a
                // holder and findOrCreateBioCred returns a Cred. In every other case the template
                // stays on the looked-up Cred.
                val targetCred: Cred = run {
                    var tgt = resolved
                    if (MULTI_CARD_USER_MODE_ENABLED) {
                        val segments = when (primaryFormat) {
                            BioFormat.FACE_ZK_ACCESS -> resolved.credHolder?.let {
                                findOrCreateBioCred(session, it, resolved, primaryFormat, BioFormat.FACE_JPEG, logPrefix)
                            }
                            BioFormat.PALM_ZK_ACCESS -> resolved.credHolder?.let {
                                findOrCreateBioCred(session, it, resolved, primaryFormat, BioFormat.PALM_JPEG, logPrefix)
                            }
                            else -> null
                        }
                        if (segments != null) {
                            tgt = segments
                        }
                    }
                    tgt
                }

                // Idempotent replay: find the existing BioSample matching the
                // (aspect, format) pair on this Cred, otherwise create one.
                val existing = targetCred.bioSamples.firstOrNull {
                    it.aspect == primaryAspect && it.format == primaryFormat
                }
                val sample: BioSample
                val isNewSample: Boolean
                if (existing != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: updating existing BioSample unid=${existing.unid} for cred=${targetCred.unid} format=$primaryFormat")
                    sample = existing
                    isNewSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: creating new BioSample for cred=${targetCred.unid} format=$primaryFormat")
                    sample = BioSample()
                    sample.cred = targetCred
                    isNewSample = true
                }

                sample.num = bioData.index ?: 0
                // A missing Valid field is null, and null != 0, so the sample is enabled. Only an
                // explicit 0 disables it.
                sample.enabled = bioData.valid != 0
                sample.technology = apiTech
                sample.aspect = primaryAspect
                sample.format = primaryFormat
                // Duress is set only for a present, nonzero value. Null and 0 both clear it.
                sample.setDuress(bioData.duress != null && bioData.duress != 0)
                // Enrollment time and enrolledBy are rewritten on every post, including updates of
                // an existing sample.
                sample.enrolled = Date()
                sample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                sample.source = BioSampleSource.UNSPECIFIED
                sample.formatVersionMajor = bioData.majorVer
                sample.formatVersionMinor = bioData.minorVer

                // Only a new sample is added to the Cred and saved and flushed before its
                // BioSampleData is built. An existing sample skips this step.
                if (isNewSample) {
                    targetCred.bioSamples.add(sample)
                    session.save(sample)
                    session.flush()
                }

                val sampleData = sample.data ?: BioSampleData(sample)
                sampleData.setBytesBase64(tmpB64)
                // The length comes from the decoded bytes, not from the Base64 text, and is null
                // when no bytes are held.
                sampleData.bytesLen = sampleData.bytes?.size
                sampleData.account = targetCred.account
                sample.data = sampleData
                session.saveOrUpdate(sample)
                session.flush()
                // The sync tracker records the data as synced under its remote tag, and only when
                // a tag can be built. Without a tag no sync record is written.
                buildBioSampleDataRemoteTag(sampleData)?.let { remoteTag ->
                    val spec = SyncUpdateSpec.buildUpdate(sampleData as IntUnique, remoteTag, null)
                    doorState.syncStateTracker.execute(session, spec)
                    logger.info("${logPrefix}doHandlePostTableRequest_BioData: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processed++
                logger.info("${logPrefix}doHandlePostTableRequest_BioData: saved BioSample unid=${sample.unid} for cred=${targetCred.unid}")
            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_BioData: failed to process record: $e", e)
            }
        }

        // For example, three lines where one has no pin reply "biodata=2", or "biodata=1" if
        // another fails to parse.
        val result = "biodata=$processed"
        logger.info("${logPrefix}doHandlePostTableRequest_BioData: $result")
        ctx.status(200).result(result)
    }

}
