/*
 * Builds the device commands that remove a user and its biometric rows, and picks which device
 * users to remove. One private parser serves both bioDeleteForRemoteTag and pinOfBioRemoteTag, so
 * a tag gives either a whole (prefix, pin, number) triple or nothing. parseDeviceUserRows turns a
 * queried user table into rows, pinsToRemove filters their pins with two caller predicates, and
 * deleteUser turns one pin and its biometric deletes into the commands to queue.
 */
package z9.drivers.zkteco.omni

import z9.drivers.zkteco.omni.om.records.BioDataDelete
import z9.drivers.zkteco.omni.om.records.BioPhotoDelete
import z9.drivers.zkteco.omni.om.records.TemplateV10Delete

/**
 * Removing a device user and its biometrics. Biometric rows are named by remote tags
 * "FP:<pin>:<fingerId>" (templatev10), "BIO:<pin>:<type>" (biophoto) and
 * "BIODATA:<pin>:<type>" (biodata).
 */
object PinRevocation {

    /** A row of a queried device user table; [pin] as the device sent it, null when absent. */
    data class DeviceUserRow(val pin: String?)

    /**
     * Queues the delete of user [pin], then one command per entry of [bioDeletes] (each a
     * [TemplateV10Delete], [BioPhotoDelete] or [BioDataDelete]) in order, and returns just those
     * commands. The user delete removes the user's card rows too, so [multiCardUserMode] needs
     * no extra command.
     */
    fun deleteUser(cb: CommandBuilder, pin: Int, multiCardUserMode: Boolean, bioDeletes: List<Any>): List<TableRecordCommand> {
        /**
         * The user delete is always first, followed by the biometric deletes in the order given;
         * an empty bioDeletes gives just the one command.
         */
        val commands = mutableListOf(cb.deleteUser(pin))
        for (bioDelete in bioDeletes) {
            // Any entry other than the three delete records ends the call with
            // IllegalArgumentException, after cb has already been asked for the earlier commands.
            commands += when (bioDelete) {
                is TemplateV10Delete -> cb.delete(bioDelete)
                is BioPhotoDelete -> cb.delete(bioDelete)
                is BioDataDelete -> cb.delete(bioDelete)
                else -> throw IllegalArgumentException("not a biometric delete: $bioDelete")
            }
        }
        return commands
    }

    /** The delete of the row [tag] names; null when the tag names none. */
    fun bioDeleteForRemoteTag(tag: String?): Any? {
        val (prefix, pin, n) = parseBioRemoteTag(tag) ?: return null
        // The parser admits only FP, BIO and BIODATA, so else means BIODATA; e.g. "BIO:5:9" gives
        // BioPhotoDelete(5, 9).
        return when (prefix) {
            "FP" -> TemplateV10Delete(pin, n)
            "BIO" -> BioPhotoDelete(pin, n)
            else -> BioDataDelete(pin, n)
        }
    }

    /**
     * The pin part of a well-formed biometric tag, e.g. 12 for "FP:12:3"; null for anything the
     * parser rejects.
     */
    fun pinOfBioRemoteTag(tag: String?): Int? = parseBioRemoteTag(tag)?.second

    /** Every biometric row of [pin], for a user whose biometrics no sync element tracks. */
    fun untrackedBioDeletes(pin: Int): List<Any> =
        listOf(TemplateV10Delete(pin, null), BioPhotoDelete(pin, null), BioDataDelete(pin, null))

    /**
     * The rows of a queried user table: one line per user, an optional "user" prefix, then
     * tab-separated key=value fields ("user uid=1\tpin=5\tname=Ann"); keys ignore case.
     */
    fun parseDeviceUserRows(body: String): List<DeviceUserRow> =
        body.split(Regex("\r?\n")).filter { it.isNotBlank() }.map { line ->
            val pin = line.split('\t', ' ')
                .map { it.split('=', limit = 2) }
                .firstOrNull { it.size == 2 && it[0].equals("pin", ignoreCase = true) }
                ?.get(1)
            // A line without a pin= field still gives a row, with a null pin; only the first pin
            // field on a line counts.
            DeviceUserRow(pin)
        }

    /** The distinct numeric pins of [rows] that this driver pushed and the door no longer authorizes. */
    fun pinsToRemove(rows: Collection<DeviceUserRow>, isPushed: (Int) -> Boolean, isAuthorized: (Int) -> Boolean): List<Int> =
        rows.mapNotNull { it.pin?.trim()?.toIntOrNull() }.distinct().filter { isPushed(it) && !isAuthorized(it) }

    /**
     * Needs exactly three colon-separated parts, a known prefix and two integers: "FP:5:1" gives
     * (FP, 5, 1), while "FP:5", "FP:x:1" and "PIN:5:1" give null.
     */
    private fun parseBioRemoteTag(tag: String?): Triple<String, Int, Int>? {
        val parts = tag?.split(':') ?: return null
        if (parts.size != 3 || parts[0] !in setOf("FP", "BIO", "BIODATA")) return null
        val pin = parts[1].toIntOrNull() ?: return null
        val n = parts[2].toIntOrNull() ?: return null
        return Triple(parts[0], pin, n)
    }
}
