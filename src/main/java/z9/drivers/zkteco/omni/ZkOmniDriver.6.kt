package z9.drivers.zkteco.omni

import io.javalin.http.Context
import java.util.Date
import org.hibernate.Session
import z9.db.DbFacade
import z9.db.commondata.CommonCredTemplates
import z9.drivers.DriverBase
import z9.drivers.sync.SyncUpdateSpec
import z9.drivers.zkteco.omni.om.records.RecordDeserializer
import z9.drivers.zkteco.omni.om.records.TemplateV10
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioSampleSource
import z9.om.cred.bio.BioTechnology
import z9.om.cred.priv.CredPrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class ZkOmniDriver : DriverBase() {
    private val recordDeserializer: RecordDeserializer = RecordDeserializer()

    /**
     * Pick the template and photo bio formats for a face or palm credless holder.
     * Returns null for any other (or no) technology.
     */
    private fun credlessHolderBioFormats(technology: BioTechnology?): Pair<BioFormat, BioFormat>? =
        when (technology) {
            BioTechnology.FACE -> BioFormat.FACE_ZK_ACCESS to BioFormat.FACE_JPEG
            BioTechnology.PALM -> BioFormat.PALM_ZK_ACCESS to BioFormat.PALM_JPEG
            else               -> null
        }

    /** Same as above, but keyed off an already-resolved bio sample format. */
    private fun credlessHolderBioFormats(format: BioFormat?): Pair<BioFormat, BioFormat>? =
        when (format) {
            // Only the ZK access template formats map. Photo formats and null give null.
            BioFormat.FACE_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.FACE)
            BioFormat.PALM_ZK_ACCESS -> credlessHolderBioFormats(BioTechnology.PALM)
            else                     -> null
        }

    /**
     * Find OR create the bio [Cred] whose CredTemplate is tagged `BIO_<templateFormat>`
     * for [credHolder].
     *
     * A newly created bio Cred gets a copy of every CredPrivBinding of [sourceCardCred],
     * so it grants the same access as the card Cred.
     *
     * @param sourceCardCred the [Cred] to copy privbindings and the Account from, or null;
     *        if it has no Account, the [credHolder]'s Account is used.
     * @param templateFormat the bio template format whose `BIO_<format>` CredTemplate tag we want.
     * @param photoFormat the companion photo format used if we lazy-seed the CredTemplate.
     * @param logPrefix prefix for log lines.
     */
    private fun findOrCreateBioCred(
        session: Session,
        credHolder: CredHolder,
        sourceCardCred: Cred?,
        templateFormat: BioFormat,
        photoFormat: BioFormat,
        logPrefix: String
    ): Cred {
        // Built from the format's string form, so the CredTemplate tag must match it exactly.
        val templateTag = "BIO_$templateFormat"

        // Check if already exists (idempotency)
        val existingBioCred = credHolder.creds.firstOrNull { cred ->
            cred.credTemplate?.tag == templateTag
        }
        // An existing bio Cred is returned unchanged: privbindings are not copied again and its
        // Account is not updated, so repeat calls never duplicate bindings.
        if (existingBioCred != null) {
            return existingBioCred
        }

        // Resolve the Account to inherit: the source card Cred's, else the CredHolder's.
        val account: Account? = sourceCardCred?.account
            ?: credHolder.account

        // Lazy-seed: find the CredTemplate for `BIO_<templateFormat>`, or create it via the
        // CommonCredTemplates factory. Scoped to the resolved Account when there is one.
        var credTemplate = if (account != null) {
            // With an Account, only that Account's template counts. Without one, the lookup is by
            // tag alone.
            DbFacade.findByTagAndAccount(session, CredTemplate::class.java, templateTag, account.unid) as CredTemplate?
        } else {
            DbFacade.findByTag(session, CredTemplate::class.java, templateTag) as CredTemplate?
        }
        if (credTemplate == null) {
            logger.info(
                "${logPrefix}findOrCreateBioCred: creating $templateTag CredTemplate for " +
                "account=${account?.unid} (lazy-seed)"
            )
            credTemplate = CommonCredTemplates.BIO(templateFormat, photoFormat)
            credTemplate.account = account
            // The new template is saved and flushed before the Cred that references it is built
            // and saved.
            session.save(credTemplate)
            session.flush()
        }

        logger.info(
            "${logPrefix}findOrCreateBioCred: creating new bio Cred for " +
            "credHolder=${credHolder.unid} template=$templateTag"
        )

        val bioCred = Cred().apply {
            this.credHolder = credHolder
            this.account = account
            this.credTemplate = credTemplate
            this.enabled = true
            this.autoSetName = true
        }

        // COPY the privbindings from the source card Cred so access is authorized the same way
        // the card Cred would authorize it.
        if (sourceCardCred != null) {
            // Only priv, effective and expires are copied, and only when the bio Cred is first
            // created. Later changes to the card Cred's bindings do not carry over.
            for (cardBinding in sourceCardCred.privBindings) {
                val bioBinding = CredPrivBinding().apply {
                    this.cred = bioCred
                    this.priv = cardBinding.priv
                    this.effective = cardBinding.effective
                    this.expires = cardBinding.expires
                }
                bioCred.privBindings.add(bioBinding)
            }
            logger.info(
                "${logPrefix}findOrCreateBioCred: copied ${sourceCardCred.privBindings.size} privBindings " +
                "from source card Cred ${sourceCardCred.unid}"
            )
        }

        // Adding to credHolder.creds lets a later call in the same session find this Cred through
        // the tag check above.
        credHolder.creds.add(bioCred)
        session.save(bioCred)
        session.flush()
        return bioCred
    }

    /**
     * Parses the posted `templatev10` records and creates / updates the matching fingerprint
     * BioSamples (BioFormat.FINGERPRINT_ZK_ACCESS), answering with the processed count.
     */
    private fun doHandlePostTableRequest_TemplateV10(
        ctx: Context,
        session: Session,
        door: Door,
        doorState: DoorState,
        logPrefix: String
    ) {
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10")
        // Joins a transaction that is already active. Nothing is committed here.
        DbFacade.beginTransactionIfNotActive(session)

        val data = ctx.body()
        // Split on CRLF or LF and drop blank lines.
        val lines = data.split(Regex("\r?\n")).filter { it.isNotBlank() }

        var processedCount = 0
        for(line in lines) {
            // Strip an optional `templatev10` prefix from the record
            val recordLine = if (line.startsWith("templatev10 ", ignoreCase = true)) {
                // The prefix check ignores case and accepts exactly one space or tab after it. Any
                // other line is parsed whole.
                line.substring("templatev10 ".length)
            } else if (line.startsWith("templatev10\t", ignoreCase = true)) {
                line.substring("templatev10\t".length)
            } else {
                line  // assume it's already just the data part
            }

            // A failing record is logged and skipped. Records already flushed earlier in the loop
            // stay in the session.
            try {
                val template = recordDeserializer.deserialize(recordLine, TemplateV10::class)
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: parsed template pin=${template.pin} fingerId=${template.fingerId} size=${template.size}")

                // Both pin and template data must be present before the Cred lookup. A record
                // missing either is skipped without counting.
                if (template.pin == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no pin, skipping")
                    continue
                }

                if (template.template == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no template data, skipping")
                    continue
                }

                // Resolve the Cred for the template's PIN; records without one are skipped.
                val cred = lookupCredForBioPin(
                    session, template.pin!!, doorState, logPrefix,
                    "doHandlePostTableRequest_TemplateV10",
                    /* credlessHolderBioFormats = */ BioFormat.FINGERPRINT_ZK_ACCESS to null
                )
                    ?: continue

                val fingerId = template.actualFingerId
                if (fingerId == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: template has no fingerId, skipping")
                    continue
                }

                val aspect = BioAspectMapping.fingerIdToAspect(fingerId)
                if (aspect == null) {
                    logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: unknown fingerId=$fingerId, skipping")
                    continue
                }

                // Find or create BioSample for this cred + aspect + format
                val existingBioSample = cred.bioSamples.find {
                    // One fingerprint sample is kept per Cred and aspect. A repeat post of the
                    // same finger updates it in place.
                    it.aspect == aspect && it.format == BioFormat.FINGERPRINT_ZK_ACCESS
                }

                val bioSample: BioSample
                val isNewBioSample: Boolean

                if (existingBioSample != null) {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: updating existing BioSample unid=${existingBioSample.unid} for cred=${cred.unid} aspect=$aspect")
                    bioSample = existingBioSample
                    isNewBioSample = false
                } else {
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: creating new BioSample for cred=${cred.unid} aspect=$aspect")
                    bioSample = BioSample()
                    bioSample.cred = cred
                    isNewBioSample = true
                }

                // BioSample.num is always 0 here.
                bioSample.num = 0
                // Any nonzero valid enables the sample. For example, valid=1 enables it and
                // valid=0 disables it.
                bioSample.enabled = template.valid != 0
                bioSample.technology = BioTechnology.FINGERPRINT
                bioSample.aspect = aspect
                bioSample.format = BioFormat.FINGERPRINT_ZK_ACCESS
                bioSample.duress = template.isDuress
                // Reset to now on every post, including updates of an existing sample.
                bioSample.enrolled = Date()
                bioSample.enrolledBy = "ZK Omni ${door.name ?: door.unid}"
                bioSample.source = BioSampleSource.UNSPECIFIED
                // Version 10.0 matches the templatev10 record type being parsed.
                bioSample.formatVersionMajor = 10
                bioSample.formatVersionMinor = 0

                // Persist the BioSample first (without data) if it's new
                if (isNewBioSample) {
                    cred.bioSamples.add(bioSample)
                    // The new sample is saved and flushed before its BioSampleData is attached;
                    // existing samples skip this step.
                    session.save(bioSample)
                    session.flush()
                }

                // Reuse the existing BioSampleData or create one, then store the template bytes
                val bioSampleData = bioSample.data ?: BioSampleData(bioSample)
                // The posted string is stored as it arrives, still base64 encoded.
                bioSampleData.bytesBase64 = template.template  // base64!
                // Read after bytesBase64 is set, so the length reflects the new template.
                bioSampleData.bytesLen = bioSampleData.bytes?.size
                bioSampleData.account = cred.account
                bioSample.data = bioSampleData

                session.saveOrUpdate(bioSample)
                session.flush()

                // Mark the BioSampleData as synced under its remote tag
                val remoteTag = buildBioSampleDataRemoteTag(bioSampleData)
                // With no remote tag, the data is saved but not marked synced, and the record
                // still counts as processed.
                if (remoteTag != null) {
                    val updateSpec = SyncUpdateSpec.buildUpdate(bioSampleData, remoteTag, null)
                    doorState.syncStateTracker.execute(session, updateSpec)
                    logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: marked BioSampleData as synced with remoteTag=$remoteTag")
                }

                processedCount++
                logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: saved BioSample unid=${bioSample.unid} for cred=${cred.unid}")

            } catch (e: Exception) {
                logger.warn("${logPrefix}doHandlePostTableRequest_TemplateV10: failed to process record: $e", e)
                // Continue with next template
            }
        }

        // The count covers only saved records. For example, three lines with one missing a pin
        // give "templatev10=2".
        val result = "templatev10=$processedCount"
        logger.info("${logPrefix}doHandlePostTableRequest_TemplateV10: $result")
        // Status 200 is sent even when every record was skipped or failed.
        ctx.status(200).result(result)
    }

}
