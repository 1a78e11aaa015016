package `in`.torvara.mobirecover.companion

import android.content.ContentResolver
import android.net.Uri
import android.provider.CalendarContract.Events
import android.provider.CallLog
import android.provider.ContactsContract.CommonDataKinds
import android.provider.ContactsContract.Contacts
import android.provider.ContactsContract.RawContacts
import android.provider.ContactsContract.RawContactsEntity
import android.provider.MediaStore
import android.provider.Telephony
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

// ===========================================================================
//  Each exporter writes a JSON array to [out] and returns the item count.
// ===========================================================================
object Exporters {

    // ---- Contacts (contacts2.db) ----
    //
    // Works off RawContactsEntity: one row per RAW contact joined with its
    // data rows, including raw contacts flagged as deleted. The Contacts
    // provider is queried afterwards only for each contact's display name.
    fun exportContacts(cr: ContentResolver, out: File): Int {
        // Holds one raw contact's fields while rows are merged. The lists are filled across many
        // data rows, and the scalar fields keep the last value set.
        class C(val deleted: Boolean, val contactId: Long?) {
            var name: String? = null
            var org: String? = null
            var title: String? = null
            var note: String? = null
            var birthday: String? = null
            var starred = false
            val numbers = JSONArray()
            val emails = JSONArray()
            val addresses = JSONArray()
        }
        // Keyed by raw contact id, so an aggregate with several raw contacts gives several entries
        // that share one contactId. LinkedHashMap keeps them in the order the query first returns
        // them.
        val people = LinkedHashMap<Long, C>()

        cr.query(
            RawContactsEntity.CONTENT_URI,
            arrayOf(
                RawContacts._ID,
                RawContacts.DELETED,
                RawContactsEntity.MIMETYPE,
                RawContactsEntity.DATA1,
                RawContactsEntity.DATA2,
                RawContactsEntity.DATA3,
                RawContactsEntity.DATA4,
                RawContacts.STARRED,
                RawContactsEntity.CONTACT_ID,
            ),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val raw = c.getLong(0)
                // deleted and contactId come from the first row seen for this raw id. Later rows
                // for the same id only add data.
                val p = people.getOrPut(raw) {
                    C(
                        deleted = c.getInt(1) == 1,
                        contactId = if (c.isNull(8)) null else c.getLong(8),
                    )
                }
                // Starred is OR-ed across all rows of the raw contact. A null column leaves it
                // unchanged.
                if (!c.isNull(7) && c.getInt(7) == 1) p.starred = true
                // A row with no mimetype still creates the entry above, but adds no data to it.
                val mime = c.getString(2) ?: continue
                val data1 = c.getString(3)
                when (mime) {
                    CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                        // If several name rows exist, the last non-blank one wins.
                        if (!data1.isNullOrBlank()) p.name = data1
                    }
                    CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                        if (!data1.isNullOrBlank()) p.numbers.put(
                            JSONObject()
                                .put("number", data1)
                                // data2 is the TYPE_* int, data3 the label of a
                                // custom type.
                                .put("type", phoneType(c.getInt(4), c.getString(5)))
                        )
                    }
                    CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                        if (!data1.isNullOrBlank()) p.emails.put(data1)
                    }
                    CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                        if (!data1.isNullOrBlank()) p.addresses.put(data1)
                    }
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                        // Unlike the other kinds, this is not guarded against blank values. A
                        // later Organization row overwrites both fields, even with null.
                        p.org = data1
                        p.title = c.getString(6)
                    }
                    CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                        if (!data1.isNullOrBlank()) p.note = data1
                    }
                    CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                        // Event is shared by birthdays and anniversaries; data2
                        // is the TYPE_* int.
                        if (c.getInt(4) == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            // Kept as the provider's string, unparsed. A later birthday row
                            // overwrites an earlier one.
                            p.birthday = data1
                        }
                    }
                }
            }
        }

        // Display names from the Contacts provider, emitted as "contactName"
        // next to the raw contact's own name.
        val displayNames = HashMap<Long, String>()
        cr.query(
            Contacts.CONTENT_URI,
            arrayOf(Contacts._ID, Contacts.DISPLAY_NAME_PRIMARY),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val n = c.getString(1)
                // Blank display names are not stored, so those contacts get contactName = null.
                if (!n.isNullOrBlank()) displayNames[c.getLong(0)] = n
            }
        }

        val arr = JSONArray()
        for (p in people.values) {
            // Entries with no name, number or email are dropped. An entry holding only an address,
            // organization or note is not exported.
            if (p.name == null && p.numbers.length() == 0 && p.emails.length() == 0) continue
            arr.put(
                JSONObject()
                    .put("name", p.name ?: JSONObject.NULL)
                    // Flat field: the first number.
                    .put("number", if (p.numbers.length() > 0) p.numbers.getJSONObject(0).getString("number") else JSONObject.NULL)
                    // The whole entry, not just the first row:
                    .put("numbers", p.numbers)
                    .put("emails", p.emails)
                    .put("addresses", p.addresses)
                    .put("organization", p.org ?: JSONObject.NULL)
                    .put("jobTitle", p.title ?: JSONObject.NULL)
                    .put("note", p.note ?: JSONObject.NULL)
                    .put("birthday", p.birthday ?: JSONObject.NULL)
                    .put("starred", p.starred)
                    // deleted == true: a raw contact the user removed but that
                    // survives in the provider DB.
                    .put("deleted", p.deleted)
                    .put("contactId", p.contactId ?: JSONObject.NULL)
                    .put(
                        "contactName",
                        p.contactId?.let { displayNames[it] } ?: JSONObject.NULL,
                    )
            )
        }
        // If the query returns null, the file still gets "[]" and the count is 0. writeText
        // replaces any earlier file.
        out.writeText(arr.toString())
        return arr.length()               // counts entries left after the filter above
    }

    // CommonDataKinds phone type → a stable human label.
    private fun phoneType(type: Int, custom: String?): String = when (type) {
        CommonDataKinds.Phone.TYPE_HOME -> "Home"
        CommonDataKinds.Phone.TYPE_MOBILE -> "Mobile"
        CommonDataKinds.Phone.TYPE_WORK -> "Work"
        CommonDataKinds.Phone.TYPE_MAIN -> "Main"
        CommonDataKinds.Phone.TYPE_OTHER -> "Other"
        // A custom type with no label falls back to "Custom". Types not listed here map to "".
        CommonDataKinds.Phone.TYPE_CUSTOM -> custom ?: "Custom"
        else -> ""
    }

    // ---- Calendar (calendar provider) ----
    //
    // Raw event rows, not Instances: Instances expands recurring events into
    // one row per occurrence; here the RRULE is kept instead. Dates are epoch
    // millis.
    fun exportCalendar(cr: ContentResolver, out: File): Int {
        val arr = JSONArray()
        cr.query(
            Events.CONTENT_URI,
            arrayOf(
                Events.TITLE, Events.DTSTART, Events.DTEND,
                Events.ALL_DAY, Events.EVENT_LOCATION, Events.DESCRIPTION,
                Events.CALENDAR_DISPLAY_NAME, Events.DELETED, Events.RRULE,
            ),
            null, null,
            "${Events.DTSTART} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                arr.put(
                    JSONObject()
                        .put("title", c.getString(0))
                        .put("start", c.getLong(1))
                        .put("end", if (c.isNull(2)) JSONObject.NULL else c.getLong(2))
                        .put("allDay", c.getInt(3) == 1)
                        .put("location", c.getString(4))
                        .put("description", c.getString(5))
                        .put("calendar", c.getString(6))
                        .put("deleted", c.getInt(7) == 1)
                        .put("repeats", c.getString(8) ?: JSONObject.NULL)
                )
            }
        }
        out.writeText(arr.toString())
        return arr.length()
    }

    // ---- Call log (calllog provider) ----
    fun exportCallLog(cr: ContentResolver, out: File): Int {
        val arr = JSONArray()
        cr.query(
            CallLog.Calls.CONTENT_URI,
            arrayOf(
                CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE,
                CallLog.Calls.DURATION, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.FEATURES, CallLog.Calls.GEOCODED_LOCATION,
                // The "subscription_id" column: which line on a dual-SIM phone.
                CallLog.Calls.PHONE_ACCOUNT_ID,
                CallLog.Calls.NUMBER_PRESENTATION,
            ),
            null, null,
            "${CallLog.Calls.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                arr.put(
                    JSONObject()
                        .put("number", c.getString(0))
                        // INCOMING = 1, OUTGOING = 2, MISSED = 3, VOICEMAIL = 4,
                        // REJECTED = 5, BLOCKED = 6. Kept as the raw int.
                        .put("type", c.getInt(1))
                        .put("date", c.getLong(2))
                        .put("duration", c.getLong(3))
                        .put("name", c.getString(4) ?: JSONObject.NULL)
                        // FEATURES is a bitmask; bit 0 is FEATURES_VIDEO.
                        .put("video", (c.getInt(5) and CallLog.Calls.FEATURES_VIDEO) != 0)
                        .put("location", c.getString(6) ?: JSONObject.NULL)
                        .put("simAccount", c.getString(7) ?: JSONObject.NULL)
                        .put("hidden", c.getInt(8) != CallLog.Calls.PRESENTATION_ALLOWED)
                )
            }
        }
        out.writeText(arr.toString())
        return arr.length()
    }

    // ---- SMS (Telephony.Sms) ----
    //
    // Date is stored as epoch millis. thread_id is emitted so that two threads
    // with the same address stay apart.
    fun exportSms(cr: ContentResolver, out: File): Int {
        val arr = JSONArray()
        cr.query(
            Telephony.Sms.CONTENT_URI,
            arrayOf(
                Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE,
                Telephony.Sms.TYPE,
                Telephony.Sms.THREAD_ID,
                Telephony.Sms.READ,
                Telephony.Sms.DATE_SENT,
                Telephony.Sms.SUBSCRIPTION_ID,
            ),
            null, null,
            "${Telephony.Sms.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                arr.put(
                    JSONObject()
                        .put("address", c.getString(0))
                        .put("body", c.getString(1))
                        .put("date", c.getLong(2))
                        // INBOX = 1, SENT = 2.
                        .put("type", c.getInt(3))
                        .put("thread", c.getLong(4))
                        .put("read", c.getInt(5) == 1)
                        .put("dateSent", c.getLong(6))
                        .put("sim", c.getInt(7))
                )
            }
        }
        out.writeText(arr.toString())
        return arr.length()
    }

    // ---- MMS (the mms / mms_part tables) ----
    //
    // Text is read from part.text of the text/plain parts. Other parts are
    // copied as bytes into [partsDir] ("mms-parts/" in the manifest) up to a
    // total of [capBytes]; a part that is skipped or cannot be read has its
    // file deleted and is listed with copied = false.
    fun exportMms(cr: ContentResolver, out: File, partsDir: File,
                  capBytes: Long = 2L * 1024 * 1024 * 1024): Int {
        val arr = JSONArray()
        // Running byte total across all messages and parts, compared against capBytes. The default
        // cap is 2L * 1024 * 1024 * 1024 = 2,147,483,648 bytes. The L keeps the multiplication in
        // Long, since 2^31 overflows Int.
        var copied = 0L
        // Created before any part is written. An existing directory is left as is.
        partsDir.mkdirs()
        cr.query(
            Telephony.Mms.CONTENT_URI,
            arrayOf(
                Telephony.Mms._ID, Telephony.Mms.THREAD_ID, Telephony.Mms.DATE,
                Telephony.Mms.MESSAGE_BOX, Telephony.Mms.READ, Telephony.Mms.SUBJECT,
                Telephony.Mms.SUBSCRIPTION_ID,
            ),
            null, null,
            "${Telephony.Mms.DATE} DESC",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)

                // Addresses live in a child table. `type` separates the sender
                // from recipients (PduHeaders FROM = 0x89 is the sender;
                // TO = 0x97, CC = 0x82 and BCC = 0x81 are recipients).
                val from = JSONArray(); val to = JSONArray()
                // This runs one address query per message.
                cr.query(
                    Uri.parse("content://mms/$id/addr"),
                    arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.TYPE),
                    null, null, null,
                )?.use { a ->
                    while (a.moveToNext()) {
                        // The provider's own insert placeholder — never a
                        // person.
                        val addr = a.getString(0)
                            ?.takeIf { it != "insert-address-token" }
                            ?: continue
                        // Only the sender and recipient codes listed above are kept. Any other
                        // type is ignored.
                        when (a.getInt(1)) {
                            137 -> from.put(addr)
                            129, 130, 151 -> to.put(addr)
                        }
                    }
                }

                // Parts are keyed by `mid` (the part table's column).
                val text = StringBuilder()
                val parts = JSONArray()
                // Parts are matched on this message id through a bound argument.
                cr.query(
                    Uri.parse("content://mms/part"),
                    arrayOf(
                        Telephony.Mms.Part._ID,
                        Telephony.Mms.Part.CONTENT_TYPE,
                        Telephony.Mms.Part.TEXT,
                        Telephony.Mms.Part.NAME,
                        Telephony.Mms.Part.CONTENT_LOCATION,
                    ),
                    "mid = ?", arrayOf(id.toString()), null,
                )?.use { p ->
                    while (p.moveToNext()) {
                        val partId = p.getLong(0)
                        // A missing content type maps to ".bin" unless the part's name supplies an
                        // extension.
                        val ct = p.getString(1) ?: "application/octet-stream"
                        // SMIL parts are neither copied nor listed in "parts".
                        if (ct == "application/smil") continue  // layout only
                        if (ct == "text/plain") {
                            val t = p.getString(2)
                            if (t != null) {
                                // Several text parts are joined with newlines, e.g. "Hi" and
                                // "there" become "Hi\nthere".
                                if (text.isNotEmpty()) text.append('\n')
                                text.append(t)
                            }
                        } else {
                            // Copy the bytes, within the total cap.
                            val orig = (p.getString(3) ?: p.getString(4))
                                ?.substringAfterLast('/')
                            // The name is built from the part id, so files from different messages
                            // never collide, whatever their original names.
                            val dest = "part-$partId${extension(ct, orig)}"
                            var size = 0L
                            // The cap is checked before a part is copied, not during the copy. One
                            // part may therefore push the total past capBytes, and every later
                            // part is skipped. A part counts as copied only if the stream opens,
                            // the copy does not throw, and at least one byte arrives.
                            val ok = copied < capBytes && runCatching {
                                cr.openInputStream(Uri.parse("content://mms/part/$partId"))
                                    ?.use { src -> File(partsDir, dest).outputStream().use { size = src.copyTo(it) } }
                                // A zero-byte copy or a null stream leaves size at 0. The part is
                                // then treated as failed and its file removed.
                                val any = size > 0L
                                copied += size
                                any
                            }.getOrDefault(false)
                            // This also removes a partly written file after an exception. If no
                            // file exists, the delete does nothing.
                            if (!ok) File(partsDir, dest).delete()
                            parts.put(
                                JSONObject()
                                    .put("type", ct)
                                    .put("name", orig ?: JSONObject.NULL)
                                    // Only parts actually copied get a file.
                                    .put("file", if (ok) "mms-parts/$dest" else JSONObject.NULL)
                                    .put("size", size)
                                    .put("copied", ok)
                            )
                        }
                    }
                }

                arr.put(
                    JSONObject()
                        .put("id", id)
                        .put("thread", c.getLong(1))
                        // The provider stores seconds here; emit epoch millis.
                        .put("date", c.getLong(2) * 1000L)
                        .put("box", c.getInt(3))          // INBOX=1, SENT=2
                        .put("read", c.getInt(4) == 1)
                        .put("subject", c.getString(5) ?: JSONObject.NULL)
                        .put("sim", c.getInt(6))
                        .put("from", from)
                        .put("to", to)
                        .put("text", text.toString())
                        .put("parts", parts)
                )
            }
        }
        out.writeText(arr.toString())
        return arr.length()
    }

    // ---- Photos, videos & audio (MediaStore) ----
    //
    // Writes a manifest of the index (path, size, mtime), not the files.
    fun exportMediaManifest(cr: ContentResolver, out: File): Int {
        val arr = JSONArray()
        val sources = listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image",
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video",
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to "audio",
        )
        // Images, then videos, then audio are appended to one array. The returned count is the
        // total across all three.
        for ((uri, kind) in sources) {
            cr.query(
                uri,
                arrayOf(MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED),
                null, null, null,
            )?.use { c ->
                val iPath = c.getColumnIndex(MediaStore.MediaColumns.DATA)
                // Indexes are looked up by name rather than taken from the projection order.
                val iSize = c.getColumnIndex(MediaStore.MediaColumns.SIZE)
                val iMod = c.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED)
                while (c.moveToNext()) {
                    arr.put(
                        JSONObject()
                            .put("kind", kind)
                            .put("path", c.getString(iPath))
                            .put("size", c.getLong(iSize))
                            .put("modified", c.getLong(iMod))
                    )
                }
            }
        }
        out.writeText(arr.toString())
        return arr.length()
    }

    // MMS part content-type → file extension. Prefer the part's own filename
    // extension when it has a short alphanumeric one; fall back to this map;
    // default to a binary blob.
    private fun extension(contentType: String, originalName: String?): String {
        // Takes the text after the last dot, if it is 1 to 5 letters or digits. For example,
        // "photo.JPG" gives ".JPG" and "a.tar.gz" gives ".gz". "photo" or "clip.jpeg2000" falls
        // through to the map below.
        val fromName = originalName?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 && it.all { c -> c.isLetterOrDigit() } }
        if (fromName != null) return ".$fromName"
        // Locale.ROOT keeps lowercasing independent of the device language. A type with
        // parameters, such as "image/jpeg; name=x", matches no entry and gets ".bin".
        return when (contentType.lowercase(Locale.ROOT)) {
            "image/jpeg", "image/jpg" -> ".jpg"
            "image/png" -> ".png"
            "image/gif" -> ".gif"
            "image/webp" -> ".webp"
            "image/heic" -> ".heic"
            "video/mp4" -> ".mp4"
            "video/3gpp" -> ".3gp"
            "audio/amr" -> ".amr"
            "audio/mpeg" -> ".mp3"
            "audio/mp4", "audio/aac" -> ".m4a"
            "text/vcard", "text/x-vcard" -> ".vcf"
            "text/calendar", "text/x-vcalendar" -> ".ics"
            "application/pdf" -> ".pdf"
            else -> ".bin"
        }
    }

}
