/*
 * Builds the text command lines that the device reads from one server reply, turning each record
 * type into a table update, delete or query line. Every public overload goes through the private
 * update or delete helper into add. add stamps the current id on the command, advances the id and
 * appends the command to the queue. build then joins the queue in order. Nothing ever removes a
 * queued command, so after the last call commandId is the first id not used by this builder.
 */
package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.BioDataApiUpdate
import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoApiUpdate
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.FirstCard
import z9.drivers.zkteco.omni.om.records.FirstCardDelete
import z9.drivers.zkteco.omni.om.records.Holiday
import z9.drivers.zkteco.omni.om.records.HolidayDelete
import z9.drivers.zkteco.omni.om.records.MulCardUser
import z9.drivers.zkteco.omni.om.records.MultiMCard
import z9.drivers.zkteco.omni.om.records.MultiMCardDelete
import z9.drivers.zkteco.omni.om.records.TemplateV10ApiUpdate
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete
import z9.drivers.zkteco.omni.om.records.TimeZone
import z9.drivers.zkteco.omni.om.records.TimeZoneDelete
import z9.drivers.zkteco.omni.om.records.UserTuple
import z9.drivers.zkteco.omni.om.records.WGFormat
import z9.drivers.zkteco.omni.om.records.WGFormatDelete

/**
 * Queues table commands for one reply. Each command takes the next id in call order, starting at
 * [firstCommandId]; [commandId] is then the next free id. Lines:
 * "C:<id>:DATA UPDATE <table> <Key=Value>\t...", "C:<id>:DATA DELETE <table> <Key=Value>\t..."
 * ("*" for every row), "C:<id>:DATA QUERY tablename=<table>,fielddesc=*,filter=*".
 */
class CommandBuilder(firstCommandId: Int, private val logPrefix: String) {

    /**
     * Goes up by one per queued command. For example, starting at 100, three commands take ids
     * 100, 101 and 102 and leave 103.
     */
    var commandId = firstCommandId
        private set

    /**
     * Only add appends to this list. commands returns this same list rather than a copy, so it
     * also shows commands queued later.
     */
    private val queued = ArrayList<TableRecordCommand>()
    val commands: List<TableRecordCommand>
        get() = queued

    /** The reply: every queued line in queue order, each ending with "\n"; "" with none. */
    fun build(): String = queued.joinToString("") { it.line + "\n" }

    /**
     * Uses up an id like any other command, although it changes no rows.
     */
    fun query(table: String) = add("DATA QUERY tablename=$table,fielddesc=*,filter=*")

    /** The user row, then its authorization of door 1 on its time zone. */
    fun update(o: UserTuple) = listOf(
        update("user", "Pin" to o.pin, "Name" to o.name, "Password" to o.password, "CardNo" to o.cardNo,
            "Group" to o.group, "StartTime" to o.startTime, "EndTime" to o.endTime, "Privilege" to o.privilege),
        update("userauthorize", "Pin" to o.pin, "AuthorizeTimezoneId" to o.timezoneId, "AuthorizeDoorId" to 1)
    )

    /**
     * Null fields, such as a missing start or end time, are simply missing from the line, so the
     * field count varies between users.
     */
    fun update(o: MulCardUser) = update("mulcarduser", "Pin" to o.pin, "CardNo" to o.cardNo,
        "LossCardFlag" to o.lossCardFlag, "CardType" to o.cardType, "StartTime" to o.startTime,
        "EndTime" to o.endTime, "TimezoneId" to o.timezoneId)

    fun update(o: Holiday) = update("holiday", "Date" to o.date, "Type" to o.type)

    /**
     * Gives each of the seven weekdays, and then each holiday type as Hol1, Hol2 and so on, at
     * least three TimeN fields, with 0 for any slot that has no interval. For example, Mon with
     * one interval gives MonTime1=<it>, MonTime2=0, MonTime3=0. A day with more intervals than
     * three gets extra TimeN fields.
     */
    fun update(o: TimeZone): TableRecordCommand {
        // zip stops at the shorter list, so weekdays is read Sunday first and only its first seven
        // entries are used.
        val days = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat").zip(o.weekdays) +
            o.holidayTypes.mapIndexed { i, intervals -> "Hol${i + 1}" to intervals }
        val fields = days.flatMap { (day, intervals) ->
            (0 until maxOf(3, intervals.size)).map { "${day}Time${it + 1}" to (intervals.getOrNull(it) ?: 0) }
        }
        // The spread puts TimezoneId first, ahead of every day field.
        return update("timezone", "TimezoneId" to o.timezoneId, *fields.toTypedArray())
    }

    fun update(o: FirstCard) = update("firstcard", "DoorId" to o.doorId, "TimezoneId" to o.timezoneId, "Pin" to o.pin)

    fun update(o: MultiMCard) = update("multimcard", "Index" to o.index, "DoorId" to o.doorId, "Group1" to o.group1,
        "Group2" to o.group2, "Group3" to o.group3, "Group4" to o.group4, "Group5" to o.group5)

    fun update(o: WGFormat) = update("wgformat", "Id" to o.id, "Name" to o.name, "Format" to o.format)

    /**
     * FingerID is sent exactly as the record holds it, including any duress flag already ORed into
     * it.
     */
    fun update(o: TemplateV10ApiUpdate) = update("templatev10", "Pin" to o.pin, "FingerID" to o.fingerId,
        "Valid" to o.valid, "Size" to o.size, "Template" to o.template)

    fun update(o: BioPhotoApiUpdate) = update("biophoto", "Pin" to o.pin, "Type" to o.type, "Size" to o.size,
        "Content" to o.content)

    fun update(o: BioDataApiUpdate) = update("biodata", "Pin" to o.pin, "No" to o.no, "Index" to o.index,
        "Valid" to o.valid, "Duress" to o.duress, "Type" to o.type, "MajorVer" to o.majorVer,
        "MinorVer" to o.minorVer, "Format" to o.format, "Tmp" to o.tmp)

    /** Deletes the user row of [pin]; the device drops the user's authorization and card rows with it. */
    fun deleteUser(pin: Int) = delete("user", "Pin" to pin)

    fun delete(o: HolidayDelete) = delete("holiday", "Date" to o.date)

    fun delete(o: TimeZoneDelete) = delete("timezone", "TimezoneId" to o.timezoneId)

    fun delete(o: WGFormatDelete) = delete("wgformat", "Id" to o.id)

    /**
     * The record's fields are not read. No condition is passed, so the line deletes every
     * firstcard row.
     */
    fun delete(o: FirstCardDelete) = delete("firstcard")

    /**
     * As with firstcard, no condition is passed, so every multimcard row is deleted.
     */
    fun delete(o: MultiMCardDelete) = delete("multimcard")

    fun delete(o: TemplateV10Delete) = delete("templatev10", "Pin" to o.pin, "FingerID" to o.fingerId)

    fun delete(o: BioPhotoDelete) = delete("biophoto", "Pin" to o.pin, "Type" to o.type)

    fun delete(o: BioDataDelete) = delete("biodata", "Pin" to o.pin, "Type" to o.type)

    /**
     * update and delete differ only in the verb and in delete falling back to "*" when no field
     * remains.
     */
    private fun update(table: String, vararg fields: Pair<String, Any?>) = add("DATA UPDATE $table ${fields(fields)}")

    /** With no (non-null) condition every row of [table] is deleted. */
    private fun delete(table: String, vararg conditions: Pair<String, Any?>) =
        add("DATA DELETE $table ${fields(conditions).ifEmpty { "*" }}")

    /** Key=Value fields joined by tabs; null values are left out, tabs and line breaks in a value become spaces. */
    private fun fields(fields: Array<out Pair<String, Any?>>) = fields
        .filter { it.second != null }
        .joinToString("\t") { (key, value) -> key + "=" + value.toString().replace(Regex("[\t\r\n]"), " ") }

    /**
     * The id is read before it is incremented, so the line text and the command object carry the
     * same id, and the next call gets id + 1.
     */
    private fun add(text: String): TableRecordCommand {
        val command = TableRecordCommand(commandId, "C:$commandId:$text")
        commandId++
        queued += command
        // The trace string is only built when trace logging is on.
        if (logger.isTraceEnabled)
        {logger.trace(logPrefix + "CommandBuilder: queued " + command)}
        return command
    }
}
