/*
 * Checks each Exporters function against the device data installed before every test. Each
 * exporter writes a JSON array to a file in a temporary folder and returns a count. export checks
 * that count against the array's length and returns the items. pick and items turn JSON into plain
 * lists, so one assertEquals compares a whole record, field by field and in order.
 */
package `in`.torvara.mobirecover.companion

import android.content.ContentResolver
import `in`.torvara.mobirecover.companion.device.DeviceProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExportersTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun install() = DeviceProvider.install(phone)

    /** Runs one exporter into a file and checks that its count is the file's. */
    private fun export(exporter: (ContentResolver, File) -> Int): List<JSONObject> {
        // Every call writes the same out.json, so a test that runs several exporters reads each
        // one's output before the next call overwrites it.
        val out = File(tmp.root, "out.json")
        val count = exporter(RuntimeEnvironment.getApplication().contentResolver, out)
        val arr = JSONArray(out.readText())
        assertEquals(count, arr.length())
        return (0 until arr.length()).map(arr::getJSONObject)
    }

    /**
     * opt gives null for an absent key and JSONObject.NULL for a stored null. Expected
     * JSONObject.NULL values therefore mean the exporter wrote the key with a null value.
     */
    private fun JSONObject.pick(vararg keys: String) = keys.map { opt(it) }
    private fun JSONArray.items() = (0 until length()).map { get(it) }

    @Test
    fun `contacts merge the rows of each raw contact and drop those without name, number or email`() {
        // Exactly three contacts come back, and their order decides which one is ana, work and
        // gone.
        val (ana, work, gone) = export(Exporters::exportContacts).also { assertEquals(3, it.size) }
        // The last non-blank name; starred by any row; the flat number is the first; birthdays only.
        assertEquals(
            listOf("Ana Lima", "101", true, false, 1, "Ana Lima", "Acme", "CEO", "Boat owner", "1990-04-12"),
            ana.pick("name", "number", "starred", "deleted", "contactId", "contactName", "organization", "jobTitle", "note", "birthday"),
        )
        assertEquals(listOf("ana@example.com"), ana.getJSONArray("emails").items())
        assertEquals(listOf("1 Quay St"), ana.getJSONArray("addresses").items())
        // The numbers keep their order. Each carries its type as text, and the last one's type is
        // an empty string.
        assertEquals(
            listOf("101" to "Mobile", "102" to "Home", "103" to "Work", "104" to "Main", "105" to "Other",
                "106" to "Boat", "107" to "Custom", "108" to ""),
            ana.getJSONArray("numbers").items().map { (it as JSONObject).let { n -> n["number"] to n["type"] } },
        )
        // A second raw contact of the same person stays apart; a blank display name is null.
        assertEquals(listOf(JSONObject.NULL, JSONObject.NULL, 1, "Ana Lima"), work.pick("name", "number", "contactId", "contactName"))
        // The deleted contact keeps its own name and contactId 2, but its contactName is null.
        assertEquals(listOf("Gone", true, 2, JSONObject.NULL), gone.pick("name", "deleted", "contactId", "contactName"))
    }

    @Test
    fun `mms takes sender and recipients, joins the text and copies the parts but SMIL`() {
        // Part files go to this separate folder, while each part's "file" field names them under
        // mms-parts/.
        val parts = File(tmp.root, "parts")
        val (other, trip) = export { cr, out -> Exporters.exportMms(cr, out, parts) }
        // The first message has no sender, recipients or parts; its subject is null and its text
        // is an empty string.
        assertEquals(listOf(6, 2, JSONObject.NULL, ""), other.pick("id", "box", "subject", "text"))
        assertEquals(listOf(0, 0, 0), listOf("from", "to", "parts").map { other.getJSONArray(it).length() })
        // The message's text parts are joined with a newline, giving "Hi\nthere".
        assertEquals(listOf(1, 1_000_000, true, "Trip", "Hi\nthere"), trip.pick("thread", "date", "read", "subject", "text"))
        assertEquals(listOf("101"), trip.getJSONArray("from").items())
        assertEquals(listOf("102", "103", "104"), trip.getJSONArray("to").items())
        // The part's own short extension wins over the type's; an unknown or missing type is .bin;
        // a part that can't be read, or is empty, has no file.
        assertEquals(
            listOf(
                listOf("image/jpeg", "photo.JPG", "mms-parts/part-22.JPG", 9, true),
                listOf("image/png", "pic.jpeg2000", "mms-parts/part-24.png", 9, true),
                listOf("application/octet-stream", JSONObject.NULL, "mms-parts/part-25.bin", 9, true),
                listOf("video/mp4", "clip.mp4", JSONObject.NULL, 0, false),
                listOf("audio/amr", JSONObject.NULL, JSONObject.NULL, 0, false),
            ),
            trip.getJSONArray("parts").items().map { (it as JSONObject).pick("type", "name", "file", "size", "copied") },
        )
        // Only the three parts marked as copied have files, and part-22 keeps the part's own
        // upper-case .JPG.
        assertEquals(listOf("part-22.JPG", "part-24.png", "part-25.bin"), parts.list()!!.sorted())
        assertEquals("JPEGBYTES", File(parts, "part-22.JPG").readText())
    }

    @Test
    fun `mms stops copying parts once the cap is reached`() {
        val parts = File(tmp.root, "parts")
        // With capBytes = 9, part-22 alone fills the cap with its 9 bytes. The 9-byte png and bin
        // parts that follow are then not copied.
        val (_, trip) = export { cr, out -> Exporters.exportMms(cr, out, parts, capBytes = 9) }
        assertEquals(
            listOf(true, false, false, false, false),
            trip.getJSONArray("parts").items().map { (it as JSONObject).getBoolean("copied") },
        )
        assertEquals(listOf("part-22.JPG"), parts.list()!!.toList())
    }

    @Test
    fun `calendar, call log, sms and media keep their fields, newest first`() {
        // Two events, with Sync before the holiday; the all-day holiday has no end and no repeat
        // rule.
        val (sync, holiday) = export(Exporters::exportCalendar)
        assertEquals(
            listOf("Sync", 3000, 4000, false, "Room 2", "Weekly", "Work", true, "FREQ=WEEKLY"),
            sync.pick("title", "start", "end", "allDay", "location", "description", "calendar", "deleted", "repeats"),
        )
        assertEquals(listOf(JSONObject.NULL, true, JSONObject.NULL), holiday.pick("end", "allDay", "repeats"))

        // The hidden call has type 3 and no name, location or SIM account; the video call keeps
        // all its fields.
        val (hidden, video) = export(Exporters::exportCallLog)
        assertEquals(listOf(3, JSONObject.NULL, false, JSONObject.NULL, JSONObject.NULL, true), hidden.pick("type", "name", "video", "location", "simAccount", "hidden"))
        assertEquals(listOf("101", 1, 1000, 60, "Ana", true, "Lisbon", "sim1", false),
            video.pick("number", "type", "date", "duration", "name", "video", "location", "simAccount", "hidden"))

        // Three messages in this order, each with its thread, type, read flag, sent time and SIM.
        assertEquals(
            listOf(listOf("Yes", 1, 2, true, 0, 1), listOf("Other phone", 2, 1, false, 1900, 2), listOf("Hi", 1, 1, true, 900, 1)),
            export(Exporters::exportSms).map { it.pick("body", "thread", "type", "read", "dateSent", "sim") },
        )

        // One entry per file, with kind, path, size and modified time: image, video, then audio.
        assertEquals(
            listOf(listOf("image", "/sdcard/DCIM/a.jpg", 10, 100), listOf("video", "/sdcard/DCIM/b.mp4", 20, 200),
                listOf("audio", "/sdcard/Music/c.mp3", 30, 300)),
            export(Exporters::exportMediaManifest).map { it.pick("kind", "path", "size", "modified") },
        )
    }
}
