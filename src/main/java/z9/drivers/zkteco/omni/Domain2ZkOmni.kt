/*
 * Converts the host's access-control objects for a single door into device table records, and the
 * device's real-time log records back into host events. The access checks (doorPrivs and
 * scheduleOf) decide whether a credential or holder is sent and on which schedule. The user,
 * schedule, holiday, biometric, Wiegand and multi-card converters then build the records, reading
 * group and slot numbers from the maps passed in and never assigning any. Most failures throw
 * UnconvertableDomainObjectException; holidays that cannot be placed throw
 * SkipDomainObjectException. Each check reads the clock afresh, so its result depends on when it
 * is called.
 */
package z9.drivers.zkteco.omni

import java.io.Serializable
import java.math.BigInteger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.TimeZone

import org.hibernate.Session
import org.hibernate.criterion.Restrictions

import z9.db.EvtBuilder
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.EventCode
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.MulCardCredApiUpdate
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.RtLog
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.om.cred.Cred
import z9.om.cred.bio.BioFormat
import z9.om.cred.bio.BioSample
import z9.om.cred.bio.BioSampleData
import z9.om.cred.bio.BioTechnology
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.priv.Priv
import z9.om.credholder.CredHolder
import z9.om.dev.MultiCredDoorAccessRestriction
import z9.om.dev.types.Door
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.sched.Hol
import z9.om.sched.Sched
import z9.om.sched.SchedElement
import z9.drivers.zkteco.omni.om.records.TimeZone as ZkTimeZone

/**
 * Translates the host's objects for the door [doorRef] into device records and device records into
 * host events. User dates and event times are read in the door's [timeZone]. Rebuilt on every
 * options reply, so it keeps nothing beyond its constructor arguments.
 */
class Domain2ZkOmni(
    @Suppress("UNUSED_PARAMETER") logPrefix: String,
    private val doorRef: EvtDevRef,
    private val timeZone: TimeZone,
) : Serializable {

    // ----- Access rules -----

    /** The credential is enabled and inside its effective and expiry dates. */
    fun getCredValidity(cred: Cred): Boolean = cred.enabled && inForce(cred.effective, cred.expires, Date())

    /** The credential is enabled and a privilege in force for it or its holder opens this door. */
    fun grantsDoorAccess(cred: Cred): Boolean = cred.enabled && doorPrivs(cred).isNotEmpty()

    /** A privilege in force for the holder itself opens this door. */
    fun credHolderGrantsDoorAccess(ch: CredHolder): Boolean = doorPrivs(ch).isNotEmpty()

    /** The schedule the credential opens this door on; null for always (or no grant). */
    fun getScheduleForCred(cred: Cred): Sched? = scheduleOf(doorPrivs(cred))

    /** The schedule the holder's own grants open this door on; null for always (or no grant). */
    fun getScheduleForCredHolder(ch: CredHolder): Sched? = scheduleOf(doorPrivs(ch))

    /** The privileges in force for the credential, directly or through its holder, that open this door. */
    private fun doorPrivs(cred: Cred): List<Priv> {
        // One instant is used for all bindings in this call, so direct grants and holder grants
        // are judged at the same moment.
        val now = Date()
        // Bindings without a priv are dropped after the date filter.
        val direct = cred.privBindings.filter { inForce(it.effective, it.expires, now) }.mapNotNull { it.priv }
        // A credential without a holder counts only its direct grants. A privilege reached by both
        // routes appears twice, which changes neither isNotEmpty nor the lowest-unid choice in
        // scheduleOf.
        return (direct + (cred.credHolder?.let { holderPrivs(it, now) } ?: emptyList())).filter { opensThisDoor(it) }
    }

    /**
     * Only bindings on the holder itself count here; the holder's credentials and their own
     * bindings are ignored.
     */
    private fun doorPrivs(ch: CredHolder): List<Priv> = holderPrivs(ch, Date()).filter { opensThisDoor(it) }

    private fun holderPrivs(ch: CredHolder, now: Date): List<Priv> =
        ch.privBindings.filter { inForce(it.effective, it.expires, now) }.mapNotNull { it.priv }

    private fun opensThisDoor(priv: Priv): Boolean = priv.devs.any { it.unid == doorRef.unid }

    /**
     * Any grant without a schedule opens the door always. A user holds one time zone on the device,
     * so among several schedules the one with the lowest unid is taken: access is never wider than
     * a grant.
     */
    private fun scheduleOf(privs: List<Priv>): Sched? =
        if (privs.isEmpty() || privs.any { it.sched == null }) null
        else privs.mapNotNull { it.sched }.minByOrNull { it.unid }

    // ----- Users -----

    /** The device user of a credential (single-card mode): its pin is the credential's unid. */
    fun toUserTuple(cred: Cred, timezoneId: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
            groups: CredHolderTypeGroupMap): UserTuple {
        // The grant is checked again here, so a credential without a grant for this door is never
        // turned into a device user.
        if (!grantsDoorAccess(cred)) throw UnconvertableDomainObjectException("cred ${cred.unid} is not granted door ${doorRef.unid}")
        val pin = ZkOmniDriver.deviceSidePinForCred(cred)
            ?: throw UnconvertableDomainObjectException("cred has no device pin")
        val ch = cred.credHolder
        // The name falls back to the credential's name when there is no holder or the holder's
        // name is empty. The card pin becomes the password, and a holder without a type or group
        // gets NO_GROUP.
        return UserTuple(pin, ch?.let { nameOf(it) } ?: cred.name, cred.cardPin?.pin, cardNoHex(cred),
            ch?.let { groupOf(it, groups) } ?: CredHolderTypeGroupMap.NO_GROUP, timezoneId,
            startTime(cred, dateFormat), endTime(cred, dateFormat))
    }

    /** A credential-less holder as a device user of its own: its pin is the holder's unid. */
    fun buildUserTupleForCredHolder(ch: CredHolder, timezoneId: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
            groups: CredHolderTypeGroupMap): UserTuple =
        UserTuple(ch.unid, nameOf(ch), null, null, groupOf(ch, groups), timezoneId,
            ZkOmniDateFormat.encodeStartTime(null, dateFormat, timeZone), ZkOmniDateFormat.encodeEndTime(null, dateFormat, timeZone))

    /**
     * A credential in multi-card mode: the holder's device user when [isFirstNewMulCardCred] (its
     * password the first valid, granted credential pin of the holder), and the credential's card as a
     * multi-card row, marked lost while the credential is not valid. Both parts are null for a second
     * credential without a card.
     */
    fun toMulCardCredApiUpdate(cred: Cred, ch: CredHolder, isFirstNewMulCardCred: Boolean, isMainCard: Boolean,
            timezoneId: Int, dateFormat: ZkOmniDateFormat.DateFormatOption,
            groups: CredHolderTypeGroupMap): MulCardCredApiUpdate {
        if (!grantsDoorAccess(cred)) throw UnconvertableDomainObjectException("cred ${cred.unid} is not granted door ${doorRef.unid}")
        // Only the first credential of a holder produces the user row; later credentials add card
        // rows only.
        val userTuple = if (!isFirstNewMulCardCred) null else {
            // Sorting by unid makes the choice stable. For example, if creds 12 and 7 both have
            // pins and are valid and granted, 7's pin becomes the password.
            val password = ch.creds.sortedBy { it.unid }
                .firstOrNull { it.cardPin?.pin != null && getCredValidity(it) && grantsDoorAccess(it) }?.cardPin?.pin
            UserTuple(ch.unid, nameOf(ch), password, null, groupOf(ch, groups), timezoneId,
                ZkOmniDateFormat.encodeStartTime(null, dateFormat, timeZone), ZkOmniDateFormat.encodeEndTime(null, dateFormat, timeZone))
        }
        // A credential without a card number yields no multi-card row.
        val mulCardUser = cardNoHex(cred)?.let {
            // LossCardFlag is 0 while the credential is valid and 1 otherwise. CardType is 0 for
            // the main card and 1 for any other.
            MulCardUser(ch.unid, it, if (getCredValidity(cred)) 0 else 1, if (isMainCard) 0 else 1,
                startTime(cred, dateFormat), endTime(cred, dateFormat), timezoneId)
        }
        return MulCardCredApiUpdate(userTuple, mulCardUser)
    }

    /**
     * First and last name are joined by one space. For example, a last name alone gives just that
     * name, and neither name gives null.
     */
    private fun nameOf(ch: CredHolder): String? =
        listOfNotNull(ch.firstName, ch.lastName).joinToString(" ").trim().ifEmpty { null }

    /**
     * Only looks the group up. A type whose group was not assigned beforehand is sent with
     * NO_GROUP.
     */
    private fun groupOf(ch: CredHolder, groups: CredHolderTypeGroupMap): Int =
        ch.credHolderType?.unid?.let { groups.getGroup(it) } ?: CredHolderTypeGroupMap.NO_GROUP

    /**
     * Lowercase hex without padding; for example, 255 becomes "ff". toEvtBuilders reads card
     * numbers back with radix 16.
     */
    private fun cardNoHex(cred: Cred): String? = cred.cardPin?.credNum?.toString(16)

    private fun startTime(cred: Cred, dateFormat: ZkOmniDateFormat.DateFormatOption): String =
        ZkOmniDateFormat.encodeStartTime(cred.effective, dateFormat, timeZone)

    /** A disabled credential ends before any date the device knows, so the device refuses it. */
    private fun endTime(cred: Cred, dateFormat: ZkOmniDateFormat.DateFormatOption): String =
        ZkOmniDateFormat.encodeEndTime(if (cred.enabled) cred.expires else Date(0), dateFormat, timeZone)

    // ----- Schedules and holidays -----

    /**
     * The schedule as device time zone [timezoneId]: per weekday (Sunday first) the intervals of its
     * elements on that day, and per holiday type slot the intervals of its elements that apply on
     * holidays of a HolType in that slot. Touching or overlapping intervals are merged; a day needing
     * more than [MAX_INTERVALS_PER_DAY] intervals, or an element ending before it starts, is not
     * convertible.
     */
    fun toTimeZone(sched: Sched, timezoneId: Int, holTypes: HolTypeSlotMap): ZkTimeZone {
        // Each weekday predicate picks the elements flagged for that day; a null flag counts as
        // not set.
        val elements = sched.elements
        val weekdays = listOf<(SchedElement) -> Boolean>(
            { it.sun == true }, { it.mon == true }, { it.tue == true }, { it.wed == true },
            { it.thu == true }, { it.fri == true }, { it.sat == true }
        ).map { onDay -> intervals(sched, elements.filter(onDay)) }
        // Slots are visited in order, so holidayTypes[0] becomes Hol1. An element whose HolType
        // has no slot joins no holiday list.
        val holidayTypes = (HolTypeSlotMap.FIRST_SLOT..HolTypeSlotMap.MAX_SLOT).map { slot ->
            intervals(sched, elements.filter { e -> e.holTypes.any { it.unid != null && holTypes.getSlot(it.unid) == slot } })
        }
        return ZkTimeZone(timezoneId, weekdays, holidayTypes)
    }

    /**
     * Sorts by start, then extends the last interval with any element that starts at or before its
     * end. For example, 480-720, 720-900 and 1000-1100 become 480-900 and 1000-1100. Merging
     * happens before the limit check, so overlapping elements do not count against the limit of
     * three.
     */
    private fun intervals(sched: Sched, elements: List<SchedElement>): List<Int> {
        val merged = ArrayList<IntArray>()
        for (e in elements.sortedBy { it.start }) {
            // stop may be 1440, the end of the day. Zero-length and reversed elements are refused.
            if (e.start < 0 || e.stop > MINUTES_PER_DAY || e.stop <= e.start) {
                throw UnconvertableDomainObjectException("sched ${sched.unid}: element ${e.unid} runs ${e.start}-${e.stop}, not within one day")
            }
            val last = merged.lastOrNull()
            // maxOf keeps the later end when an element lies wholly inside the last interval. For
            // example, 480-900 followed by 500-600 stays 480-900.
            if (last != null && e.start <= last[1]) last[1] = maxOf(last[1], e.stop) else merged.add(intArrayOf(e.start, e.stop))
        }
        if (merged.size > MAX_INTERVALS_PER_DAY) {
            throw UnconvertableDomainObjectException("sched ${sched.unid}: ${merged.size} intervals on one day, the device holds $MAX_INTERVALS_PER_DAY")
        }
        return merged.map { ZkTimeZone.interval(it[0], it[1]) }
    }

    /**
     * One holiday row per day of the holiday, typed by its HolType's slot. The holiday's date is a
     * calendar day, read in the server's default zone as date-only values are stored.
     */
    fun toHolidays(hol: Hol, holTypes: HolTypeSlotMap): List<Holiday> {
        // These three cases throw SkipDomainObjectException, not the unconvertible exception used
        // elsewhere in this class.
        val holTypeUnid = hol.holType?.unid ?: throw SkipDomainObjectException("hol ${hol.unid} has no holType")
        val type = holTypes.getSlot(holTypeUnid)
            ?: throw SkipDomainObjectException("holType $holTypeUnid of hol ${hol.unid} has no slot")
        val date = hol.date ?: throw SkipDomainObjectException("hol ${hol.unid} has no date")
        // Days are stepped with calendar arithmetic rather than by adding 24 hours, so a
        // daylight-saving change inside a multi-day holiday still moves one calendar day.
        val cal = GregorianCalendar(TimeZone.getDefault()).apply { time = date }
        // A numDays of zero or less still yields one row.
        return (0 until maxOf(hol.numDays, 1)).map {
            if (it > 0) cal.add(Calendar.DAY_OF_MONTH, 1)
            // Computed as year*10000 + month*100 + day, so the digits read year, month, day in
            // that order. MONTH is zero-based, hence the + 1.
            Holiday(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH), type)
        }
    }

    // ----- Biometrics -----

    fun toTemplateV10(d: BioSampleData): TemplateV10ApiUpdate {
        val sample = sampleOf(d)
        // The sample's duress flag is folded into the finger id rather than sent as a separate
        // field.
        val aspect = sample.aspect ?: throw UnconvertableDomainObjectException("bio sample ${sample.unid} has no aspect")
        val fingerId = BioAspectMapping.aspectToFingerId(aspect, sample.duress ?: false)
            ?: throw UnconvertableDomainObjectException("bio sample ${sample.unid}: aspect $aspect is no finger")
        val template = base64Of(d)
        // Size is the length of the base64 text, not of the decoded bytes.
        return TemplateV10ApiUpdate(pinOf(sample), fingerId, if (sample.enabled) 1 else 0, template.length, template)
    }

    fun toBioPhoto(d: BioSampleData): BioPhotoApiUpdate {
        val sample = sampleOf(d)
        val content = base64Of(d)
        // As with templatev10, Size counts base64 characters.
        return BioPhotoApiUpdate(pinOf(sample), bioRowType(sample), content.length, content)
    }

    fun toBioData(d: BioSampleData): BioDataApiUpdate {
        val sample = sampleOf(d)
        val type = bioRowType(sample)
        // Only row types 9 and 10 are accepted here, whereas toBioPhoto takes any type that
        // bioRowType yields.
        if (type != 9 && type != 10) throw UnconvertableDomainObjectException("bio sample ${sample.unid}: type $type is no biodata row")
        // No and Format are always 0, and Index is the sample's num.
        return BioDataApiUpdate(pinOf(sample), 0, sample.num, if (sample.enabled) 1 else 0, if (sample.duress == true) 1 else 0,
            type, sample.formatVersionMajor ?: 0, sample.formatVersionMinor ?: 0, 0, base64Of(d))
    }

    private fun sampleOf(d: BioSampleData): BioSample =
        d.sample ?: throw UnconvertableDomainObjectException("bio sample data ${d.unid} has no sample")

    /**
     * Biometric rows carry the credential's device pin, so a sample without a credential cannot be
     * sent.
     */
    private fun pinOf(sample: BioSample): Int =
        sample.cred?.let { ZkOmniDriver.deviceSidePinForCred(it) }
            ?: throw UnconvertableDomainObjectException("bio sample ${sample.unid} has no device pin")

    private fun base64Of(d: BioSampleData): String =
        d.bytesBase64 ?: throw UnconvertableDomainObjectException("bio sample data ${d.unid} has no bytes")

    /** The device row type the sample's remote tag names ("BIO:<pin>:<type>" or "BIODATA:<pin>:<type>"). */
    private fun bioRowType(sample: BioSample): Int = when (sample.format) {
        // An explicit format takes precedence; the technology is only consulted when the format is
        // neither of these two.
        BioFormat.ZK9 -> 9
        BioFormat.ZK10 -> 10
        else -> when (sample.technology) {
            BioTechnology.FACE -> 9
            BioTechnology.FACE0 -> 2
            BioTechnology.FACE1 -> 3
            BioTechnology.FACE2 -> 4
            BioTechnology.FACE3 -> 5
            BioTechnology.PALM -> 6
            BioTechnology.FACE4 -> 7
            BioTechnology.MULTITECH -> 8
            BioTechnology.ZK9 -> 9
            BioTechnology.ZK10 -> 10
            else -> throw UnconvertableDomainObjectException("bio sample ${sample.unid}: no device row for ${sample.technology}/${sample.format}")
        }
    }

    // ----- Wiegand formats and multi-card -----

    /**
     * The binary format's Wiegand layout in slot [slot]: one character per bit, facility code 'f',
     * card number 'c', an even parity first bit 'e' and an odd parity last bit 'o', the rest 'x'.
     */
    fun toWGFormat(bf: BinaryFormat, slot: Int): WGFormat {
        // Bit counts of zero or less are refused before the array is sized.
        if (bf.numBits <= 0) throw UnconvertableDomainObjectException("binary format ${bf.unid} has ${bf.numBits} bits")
        val bits = CharArray(bf.numBits) { 'x' }
        fun mark(start: Int?, len: Int?, c: Char) {
            // A field that is absent or has zero length leaves its bits as 'x'.
            if (start == null || len == null || len <= 0) return
            // Starts are zero-based. For example, with 26 bits, start 17 and length 10 would need
            // bit 26, so it is refused.
            if (start < 0 || start + len > bits.size) {
                throw UnconvertableDomainObjectException("binary format ${bf.unid}: bits $start+$len outside ${bits.size} bits")
            }
            for (i in start until start + len) bits[i] = c
        }
        // Later marks overwrite earlier ones, so the parity bits win over any field that reaches
        // bit 0 or the last bit. For example, 26 bits with facility 1+8, card 9+16 and both
        // parities gives e, eight f, sixteen c, then o.
        mark(bf.facilityCodeStart, bf.facilityCodeLen, 'f')
        mark(bf.credNumStart, bf.credNumLen, 'c')
        if ((bf.evenParityLen ?: 0) > 0) mark(0, 1, 'e')
        if ((bf.oddParityLen ?: 0) > 0) mark(bits.size - 1, 1, 'o')
        // A format without a name is called WG followed by its slot number.
        return WGFormat(slot, bf.name ?: "WG$slot", String(bits))
    }

    /**
     * The restriction as a multi-card row: each element's CredHolderType group, once per holder it
     * requires, in at most [MAX_MULTI_CARD_PLACES] places.
     */
    fun toMultiMCard(restriction: MultiCredDoorAccessRestriction, doorNo: Int, index: Int,
            groups: CredHolderTypeGroupMap): MultiMCard {
        // Each element adds its group numRequired times. For example, two of group 3 and one of
        // group 1 give 1, 3, 3 after sorting.
        val places = restriction.elements.flatMap { e ->
            val typeUnid = e.credHolderType?.unid
                ?: throw UnconvertableDomainObjectException("restriction ${restriction.unid}: element ${e.unid} has no credHolderType")
            val group = groups.getGroup(typeUnid)
                ?: throw UnconvertableDomainObjectException("restriction ${restriction.unid}: credHolderType $typeUnid has no multi-card group")
            // A numRequired of zero adds no place, and a negative one makes List throw.
            List(e.numRequired) { group }
        }.sorted()
        if (places.isEmpty() || places.size > MAX_MULTI_CARD_PLACES) {
            throw UnconvertableDomainObjectException("restriction ${restriction.unid} requires ${places.size} holders, the device takes 1 to $MAX_MULTI_CARD_PLACES")
        }
        // Padded with 0 up to five places; for example, 1, 3, 3 becomes 1, 3, 3, 0, 0.
        val g = places + List(MAX_MULTI_CARD_PLACES - places.size) { 0 }
        return MultiMCard(index, doorNo, g[0], g[1], g[2], g[3], g[4])
    }

    /** The device's MachineTZ for a standard offset: sign, hours and minutes, e.g. "+0530" or "-0500". */
    fun formatTimeZoneOffset(standardOffsetMs: Int): String {
        // Integer division drops any seconds. For example, 19800000 ms is 330 minutes, giving
        // +0530, -18000000 gives -0500, and 0 gives +0000.
        val minutes = Math.abs(standardOffsetMs) / 60_000
        return String.format("%s%02d%02d", if (standardOffsetMs < 0) "-" else "+", minutes / 60, minutes % 60)
    }

    // ----- Events -----

    /**
     * The host events of a real-time record: its event code mapped to EvtCode, the credential found
     * by card number and the holder (or, in single-card mode, credential) by pin, and the time read
     * in the door's time zone. An event code without an EvtCode is not convertible.
     */
    fun toEvtBuilders(rtLog: RtLog, session: Session, door: Door, accountRef: EvtAccountRef?): List<EvtBuilder> {
        // The when has no else, so every EventCode value needs a branch here; only a code that
        // EventCode.of cannot name (null) throws.
        val evtCode = when (EventCode.of(rtLog.event)) {
            // A duress opening is followed by its own DURESS_ALARM record.
            EventCode.VERIFY_OPEN, EventCode.FIRST_CARD_OPEN, EventCode.MULTI_CARD_OPEN,
            EventCode.DURESS_OPEN -> EvtCode.ACCESS_GRANTED
            EventCode.UNREGISTERED_CARD -> EvtCode.ACCESS_DENIED_UNKNOWN_CRED
            EventCode.INVALID_TIME_ZONE, EventCode.USER_EXPIRED, EventCode.ANTI_PASSBACK, EventCode.MULTI_CARD_FAILED,
            EventCode.VERIFY_FAILED, EventCode.CARD_LOST -> EvtCode.ACCESS_DENIED
            EventCode.DOOR_OPENED -> EvtCode.DOOR_OPENED
            EventCode.DOOR_CLOSED -> EvtCode.DOOR_CLOSED
            EventCode.DOOR_FORCED_OPEN -> EvtCode.DOOR_FORCED
            EventCode.DOOR_HELD_OPEN -> EvtCode.DOOR_HELD
            EventCode.REMOTE_OPEN, EventCode.REMOTE_UNLOCK -> EvtCode.DOOR_UNLOCKED
            EventCode.REMOTE_LOCK, EventCode.CLOSE_DOOR_REMOTELY -> EvtCode.DOOR_LOCKED
            EventCode.DURESS_ALARM -> EvtCode.DURESS
            EventCode.TAMPER_ALARM -> EvtCode.TAMPER
            null -> throw UnconvertableDomainObjectException("rtlog event ${rtLog.event} has no EvtCode: $rtLog")
        }

        val accountUnid = accountRef?.unid
        // Read as hex, matching cardNoHex. Zero, negative or unparsable values count as no card.
        val cardNo = rtLog.cardNo?.trim()?.toBigIntegerOrNull(16)?.takeIf { it.signum() > 0 }
        var cred = cardNo?.let { credByCardNo(session, it, accountUnid) }
        var credHolder = cred?.credHolder
        // A pin of zero or less counts as none.
        val pin = rtLog.pin?.takeIf { it > 0 }
        // The pin is only consulted when the card did not lead to a holder.
        if (credHolder == null && pin != null) {
            // In multi-card mode the device pin is a holder unid, so it is looked up as a
            // CredHolder. Otherwise it is a credential unid, and a credential already found by
            // card is never replaced.
            if (ZkOmniDriver.MULTI_CARD_USER_MODE_ENABLED) {
                // When the door has an account, a holder from another account is discarded.
                credHolder = session.get(CredHolder::class.java, pin)?.takeIf { accountUnid == null || it.account?.unid == accountUnid }
            } else if (cred == null) {
                cred = session.get(Cred::class.java, pin)?.takeIf { accountUnid == null || it.account?.unid == accountUnid }
                credHolder = cred?.credHolder
            }
        }

        val date = eventDate(rtLog.time)
        val b = EvtBuilder(evtCode).dev(door).evtAccountRef(accountRef).date(date)
        cred?.let { b.cred(it) }
        credHolder?.let { b.credHolder(it) }
        // Only an event that named a card or pin but matched nothing gets the unknown-credential
        // note; door events with neither carry no data.
        if (cred == null && credHolder == null && (cardNo != null || pin != null)) {
            b.data("unknown credential: cardNo=${rtLog.cardNo} pin=${rtLog.pin}")
        }
        return listOf(b)
    }

    /** The credential with this card number in the door's account; the lowest unid among several. */
    private fun credByCardNo(session: Session, cardNo: BigInteger, accountUnid: Int?): Cred? {
        // The Criteria API is deprecated in Hibernate and list() is untyped, hence the two
        // suppressions.
        @Suppress("DEPRECATION", "UNCHECKED_CAST")
        val creds = session.createCriteria(Cred::class.java).add(Restrictions.eq("cardPin.credNum", cardNo)).list() as List<Cred>
        // Loads every match across accounts, then filters by account in memory.
        return creds.filter { accountUnid == null || it.account?.unid == accountUnid }.minByOrNull { it.unid }
    }

    /** The device's local time "yyyy-MM-dd HH:mm:ss" read in the door's zone; now when absent or unreadable. */
    private fun eventDate(time: String?): Date {
        if (time.isNullOrBlank()) return Date()
        return try {
            // Non-lenient, so a month of 13 or an hour of 25 fails instead of rolling over. The
            // text is read in the door's zone, not the server's.
            SimpleDateFormat(RTLOG_TIME_FORMAT).apply { timeZone = this@Domain2ZkOmni.timeZone; isLenient = false }.parse(time.trim())
        } catch (e: ParseException) {
            // An unparsable time gives the current time, so the event is still produced.
            Date()
        }
    }

    /**
     * effective is inclusive and expires exclusive: a grant that expires exactly now is already
     * out of force.
     */
    private fun inForce(effective: Date?, expires: Date?, now: Date): Boolean =
        (effective == null || !effective.after(now)) && (expires == null || expires.after(now))

    companion object {
        private const val serialVersionUID = 1L

        private const val MINUTES_PER_DAY = 1440
        /** The device keeps three intervals per day of a time zone. */
        const val MAX_INTERVALS_PER_DAY = 3
        /** A multi-card row names up to five groups. */
        const val MAX_MULTI_CARD_PLACES = 5
        private const val RTLOG_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss"
    }
}
