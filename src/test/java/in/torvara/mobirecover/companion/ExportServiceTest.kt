/*
 * Tests ExportService from start to end under Robolectric. Each test installs device data through
 * DeviceProvider and sets the shared ExportState selection. It then starts the service with an
 * intent built the way MainActivity builds it, lets Host.runServices run it until it stops itself,
 * and reads what it left in the export folder. The checks cover item counts in the JSON files, the
 * text report, the agent manifest's session, state and per-category status, and the phase that
 * ExportState ends in.
 */
package `in`.torvara.mobirecover.companion

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.net.Uri
import android.provider.CallLog
import `in`.torvara.mobirecover.companion.device.DeviceProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExportServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is worked out again on each read; it is the folder the service writes
     * to and the one Start copies out.
     */
    private val dir get() = File(app.getExternalFilesDir(null), "export")

    @Before
    fun reset() = resetState()

    /** Starts ExportService as the app does and runs it to its end. */
    private fun export(cats: List<String>, granted: List<String>): ExportService {
        // Under Robolectric this only queues the start. Host.runServices picks it up, builds the
        // service, and polls up to 3,000 times, 10 ms apart, until it stops itself. The !! fails
        // the test if no start was queued.
        app.startForegroundService(
            Intent(app, ExportService::class.java)
                .putStringArrayListExtra(ExportService.EXTRA_GRANTED, ArrayList(granted))
                .putExtra(ExportService.EXTRA_SESSION, "s9")
                .putStringArrayListExtra(ExportService.EXTRA_CATS, ArrayList(cats)),
        )
        return Host.runServices(app)!!
    }

    private fun count(file: String) = JSONArray(File(dir, file).readText()).length()
    private fun agent() = JSONObject(File(dir, AgentManifest.FILE).readText())
    /**
     * The tests expect JSONObject.NULL here, so the manifest must hold each count key with a JSON
     * null rather than leave it out.
     */
    private fun status(key: String) = agent().getJSONObject("categories").getJSONObject(key).let {
        it.getString("status") to it.opt("count")
    }

    @Test
    fun `exports the selected categories, skipping one not granted and leaving one not selected`() {
        DeviceProvider.install(phone)
        // The screen's selection covers every key, but the intent below leaves media out. Media
        // therefore stays "pending" in the manifest and gets no media-manifest.json.
        ExportState.want(ExportState.KEYS)
        File(dir, "stale.json").apply { parentFile!!.mkdirs() }.writeText("[]")
        // READ_MEDIA_IMAGES is granted but media is not asked for. The only skip therefore comes
        // from calendar, whose READ_CALENDAR is missing.
        val service = export(
            ExportState.KEYS - ExportState.MEDIA,
            listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS,
                Manifest.permission.READ_MEDIA_IMAGES),
        )

        assertEquals(listOf(3, 2, 3, 2), listOf("contacts.json", "calllog.json", "sms.json", "mms.json").map(::count))
        assertEquals(listOf("part-22.JPG", "part-24.png", "part-25.bin"), File(dir, "mms-parts").list()!!.sorted())
        assertFalse(File(dir, "calendar.json").exists() || File(dir, "media-manifest.json").exists() || File(dir, "stale.json").exists())
        // One line per requested category in request order; media, not requested, has no line.
        assertEquals(
            "contacts: 3\ncall log: 2\nsms: 3\nmms: 2\ncalendar: skipped (not granted)\n",
            File(dir, "export-report.txt").readText(),
        )
        assertEquals(listOf("MRP-Agent", 1, "s9", "complete"), listOf("agent", "protocol", "session", "state").map { agent().get(it) })
        assertEquals(
            listOf("done" to 3, "done" to 2, "skipped" to JSONObject.NULL, "pending" to JSONObject.NULL),
            listOf("contacts", "calls", "calendar", "media").map(::status),
        )
        assertEquals(ExportState.Phase.Done, ExportState.ui.value.phase)
        // In the foreground under its notification while it ran, which it removed at the end.
        assertEquals(1001 to true, shadowOf(service).lastForegroundNotificationId to shadowOf(service).isForegroundStopped)
    }

    @Test
    fun `a failing step is reported while later steps still run, and fails the export when nothing is done`() {
        DeviceProvider.install(phone)
        // Every call-log query now throws SQLiteException, while SMS still reads the installed
        // device data.
        Robolectric.setupContentProvider(BrokenProvider::class.java, CallLog.AUTHORITY)
        val granted = listOf(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_SMS)
        ExportState.want(listOf("calls", "sms"))
        export(listOf("calls", "sms"), granted)
        // The failed step is reported by its exception's simple class name, and SMS still exports
        // 3. The run counts as "complete" because one step finished.
        assertEquals("call log: failed (SQLiteException)\nsms: 3\n", File(dir, "export-report.txt").readText())
        assertEquals(listOf("failed" to JSONObject.NULL, "done" to 3), listOf("calls", "sms").map(::status))
        assertEquals("complete", agent().getString("state"))

        // With calls alone, no step finishes, so both the manifest and ExportState end as failed.
        ExportState.want(listOf("calls"))
        export(listOf("calls"), granted)
        assertEquals("failed", agent().getString("state"))
        assertEquals(ExportState.Phase.Failed, ExportState.ui.value.phase)
    }

    /** A provider that fails each query, as a phone's does when its database can't be opened. */
    class BrokenProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            throw SQLiteException("unable to open database file")
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
