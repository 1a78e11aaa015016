/*
 * Drives MainActivity under Robolectric through its consent, permission, export and PC-status
 * screens, and reads each result back from the bound views. Before each launch the shared export
 * and PC state are reset and the phone data is served through DeviceProvider. launch passes the
 * extras that the activity reads. The hero, buttons, rows and states helpers turn the screen into
 * strings to compare with resources. Export progress comes either from calls to ExportState
 * followed by an idle main looper, or from Host.settle. PC status comes from broadcasts.
 */
package `in`.torvara.mobirecover.companion

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.READ_CONTACTS
import android.Manifest.permission.READ_SMS
import android.animation.ValueAnimator
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import `in`.torvara.mobirecover.companion.databinding.ItemCategoryBinding
import `in`.torvara.mobirecover.companion.device.DeviceProvider
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

// The app's package is instrumented, so its clock is Robolectric's: the PC's state goes stale as the
// main looper idles.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["in.torvara.mobirecover.companion"])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        // The export state and the PC link keep their values from test to test, so both are reset
        // before the phone data is installed again.
        resetState()
        DeviceProvider.install(phone)
    }

    private fun launch(vararg extras: Pair<String, Any>): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        // Only Boolean and String extras are handled: any other value fails the String cast.
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Title and message are joined with " | ", so one assertion checks both against the
     * hero(title, message) helper below.
     */
    private fun MainActivity.hero() = Host.screen(this).let { "${it.heroTitle.text} | ${it.heroMessage.text}" }
    private fun MainActivity.buttons() = Host.screen(this).let {
        // A hidden deny button reads as null, so the list shows both the second button's label and
        // whether it is there at all.
        listOf(it.exportButton.text, if (it.denyButton.visibility == View.VISIBLE) it.denyButton.text else null)
    }
    private fun MainActivity.rows() = Host.screen(this).categories.let { list ->
        (0 until list.childCount).map { ItemCategoryBinding.bind(list.getChildAt(it)) }
    }
    private fun MainActivity.states() = rows().map { "${it.title.text}: ${it.subtitle.text}, ${it.state.text}" }

    private fun hero(title: Int, message: Int) = "${app.getString(title)} | ${app.getString(message)}"
    private fun text(id: Int) = app.getString(id)

    @Test
    fun `the screen shows a row per selected category and asks for consent`() {
        shadowOf(app).grantPermissions(READ_SMS)
        val activity = launch(ExportService.EXTRA_CATS to "sms,contacts").get()
        // Rows follow the canonical order, not the order of the extra: sms came first in the
        // extra, but Contacts is shown first. Each subtitle reflects that row's permission, which
        // is granted here for SMS only.
        assertEquals(listOf("Contacts: Not allowed, Waiting", "Text messages: Allowed, Waiting"), activity.states())
        val (contacts, sms) = activity.rows()
        assertEquals(R.drawable.ic_contacts, shadowOf(contacts.icon.drawable).createdFromResId)
        // Only the last row hides its divider, and no row shows a spinner before an export runs.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(contacts.divider, sms.divider, sms.spinner).map { it.visibility })
        assertEquals(hero(R.string.hero_consent_title, R.string.hero_consent_msg), activity.hero())
        assertEquals(listOf(text(R.string.btn_allow), text(R.string.btn_deny)), activity.buttons())
        // The ring counts finished rows out of the selected ones: none of two so far.
        assertEquals("0 of 2", Host.screen(activity).ringLabel.text)

        // Deny closes the screen with nothing exported.
        Host.screen(activity).denyButton.performClick()
        assertTrue(activity.isFinishing)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `Allow asks for the missing permissions, then again, then opens the settings page`() {
        val activity = launch(ExportService.EXTRA_CATS to "contacts,sms,mms").get()
        Host.screen(activity).exportButton.performClick()
        // Three categories yield only two permissions, so the request holds no repeat.
        assertEquals(listOf(READ_CONTACTS, READ_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertEquals(hero(R.string.hero_ask_title, R.string.hero_ask_msg), activity.hero())

        // READ_SMS is left ungranted, so the hero turns to the missing state and the second button
        // offers to ask again.
        Host.settle(activity, listOf(READ_SMS))
        assertEquals(hero(R.string.hero_missing_title, R.string.hero_missing_msg), activity.hero())
        assertEquals(listOf(text(R.string.btn_export), text(R.string.btn_allow_missing)), activity.buttons())
        Host.screen(activity).denyButton.performClick()
        // The repeat request names only the permission that is still missing.
        assertEquals(listOf(READ_SMS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Denied twice: Android no longer asks, so only the settings page can grant it.
        Host.settle(activity, listOf(READ_SMS))
        assertEquals(listOf(text(R.string.btn_export), text(R.string.btn_open_settings)), activity.buttons())
        Host.screen(activity).denyButton.performClick()
        val settings = shadowOf(app).nextStartedActivity
        // The settings page opens for this app's own package.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:${app.packageName}", settings.action to settings.dataString)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun `the export button starts the export with what is granted, and does nothing while it runs`() {
        shadowOf(app).grantPermissions(READ_CONTACTS, READ_CALENDAR)
        val activity = launch(ExportService.EXTRA_CATS to "contacts,calendar").get()
        // With every permission granted at launch, the consent step is skipped: the idle hero
        // shows and the deny button is hidden.
        assertEquals(hero(R.string.hero_idle_title, R.string.hero_idle_msg), activity.hero())
        assertEquals(listOf(text(R.string.btn_export), null), activity.buttons())
        Host.screen(activity).exportButton.performClick()
        val start = shadowOf(app).peekNextStartedService()
        // The service receives the granted permissions and the selected keys as string lists, both
        // in canonical order.
        assertEquals(
            listOf(listOf(READ_CONTACTS, READ_CALENDAR), listOf("contacts", "calendar")),
            listOf(ExportService.EXTRA_GRANTED, ExportService.EXTRA_CATS).map { start.getStringArrayListExtra(it) },
        )

        // The service's progress is played by hand here, and the looper must idle before the
        // screen shows it.
        ExportState.start()
        ExportState.set("contacts", ExportState.Status.Running)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(hero(R.string.hero_running_title, R.string.hero_running_msg), activity.hero())
        assertEquals(View.VISIBLE, activity.rows()[0].spinner.visibility)
        // A click while running starts nothing, and the button keeps the running label.
        Host.screen(activity).exportButton.performClick()
        assertEquals(listOf(text(R.string.btn_running), null), activity.buttons())
        ExportState.finish(false)

        Host.settle(activity, emptyList())
        assertNull(shadowOf(app).nextStartedService)
        // The counts are those of the phone data installed in reset.
        assertEquals(listOf("Contacts: Allowed, 3 exported", "Calendar: Allowed, 2 exported"), activity.states())
        assertEquals(hero(R.string.hero_done_title, R.string.hero_done_msg), activity.hero())
        assertEquals(listOf(text(R.string.btn_again), null), activity.buttons())
        // Both rows have finished, so the ring reads 2 of 2.
        assertEquals("2 of 2", Host.screen(activity).ringLabel.text)
    }

    @Test
    fun `a launch with session, cats, ask and autostart exports what is granted once answered`() {
        val controller = launch(
            ExportService.EXTRA_SESSION to "s1", ExportService.EXTRA_CATS to "calendar,media,contacts",
            ExportService.EXTRA_ASK to true, ExportService.EXTRA_AUTOSTART to true,
        )
        val activity = controller.get()
        // The request is open at once, and the export waits for its answer.
        assertEquals(3, shadowOf(activity).lastRequestedPermission.requestedPermissions.size)
        assertNull(shadowOf(app).peekNextStartedService())
        // Calendar is refused, so its row is Skipped while the export runs for the other rows,
        // which gives the partial hero.
        Host.settle(activity, listOf(READ_CALENDAR))
        assertEquals(
            listOf("Contacts: Allowed, 3 exported", "Calendar: Not allowed, Skipped", "Photos, videos and audio: Allowed, 3 indexed"),
            activity.states(),
        )
        assertEquals(hero(R.string.hero_partial_title, R.string.hero_partial_msg), activity.hero())
        // The export writes agent.json under the app's external files dir, carrying the session
        // from the launch extra.
        val agent = JSONObject(File(app.getExternalFilesDir(null), "export/agent.json").readText())
        assertEquals("s1", agent.getString("session"))

        // Recreated (turned), the screen keeps what it shows, and neither asks nor exports again.
        val states = activity.states()
        controller.recreate()
        assertNull(shadowOf(controller.get()).lastRequestedPermission)
        assertNull(shadowOf(app).peekNextStartedService())
        assertEquals(states, controller.get().states())

        // A new launch to the open screen is read the same way.
        controller.newIntent(Intent().putExtra(ExportService.EXTRA_CATS, "sms"))
        // The new intent's selection replaces the rows, and since it carries no session extra, the
        // earlier session stays.
        assertEquals(listOf("Text messages: Not allowed, Waiting"), controller.get().states())
        assertEquals("s1", ExportState.session)
    }

    @Test
    fun `the PC's status is shown while fresh, with the scan animation while it scans or saves`() {
        shadowOf(app).grantPermissions(READ_CONTACTS)
        val activity = launch(ExportService.EXTRA_CATS to "contacts").get()
        val screen = Host.screen(activity)
        // A broadcast reaches the screen only once the main looper idles.
        fun pc(state: String, pct: String = "", stage: String = "") {
            app.sendBroadcast(Intent(PcLink.ACTION).putExtra(PcLink.EXTRA_STATE, state).putExtra(PcLink.EXTRA_PCT, pct).putExtra(PcLink.EXTRA_STAGE, stage))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The six values are the animation's visibility, progress, stage text and saving flag,
        // followed by the ring's progress and max.
        fun anim() = listOf(screen.scanAnim.visibility, screen.scanAnim.progress, screen.scanAnim.stage, screen.scanAnim.saving, screen.ring.progress, screen.ring.max)

        pc("ready")
        assertEquals(hero(R.string.hero_pc_ready_title, R.string.hero_pc_ready_msg), activity.hero())
        // Ready shows its hero but no animation, and the ring stays at progress 0 of max 1, as
        // with the one row here.
        assertEquals(listOf(View.GONE, 0, "", false, 0, 1), anim())
        pc("scanning", "40", "Contacts")
        assertEquals(hero(R.string.hero_pc_scan_title, R.string.hero_pc_scan_msg), activity.hero())
        // While scanning, the ring becomes a percent: 40 of max 100, taken from the broadcast.
        assertEquals(listOf(View.VISIBLE, 40, "Contacts", false, 40, 100), anim())
        pc("saving", "80", "Photos")
        assertEquals(hero(R.string.hero_pc_save_title, R.string.hero_pc_save_msg), activity.hero())
        // Only saving sets the saving flag, and the stage follows the latest broadcast.
        assertEquals(listOf(View.VISIBLE, 80, "Photos", true, 80, 100), anim())

        // No broadcast for STALE_MS: the screen falls back by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PcLink.STALE_MS))
        assertEquals(hero(R.string.hero_idle_title, R.string.hero_idle_msg), activity.hero())
        assertEquals(View.GONE, screen.scanAnim.visibility)
        // After the fallback the ring is back to 0 of 1.
        assertEquals(listOf(0, 1), listOf(screen.ring.progress, screen.ring.max))
        // Away and back, Android hides and shows the window's root: the hidden animation stays stopped.
        activity.window.decorView.run { visibility = View.INVISIBLE; visibility = View.VISIBLE }
        // The animator is private, so it is read by reflection; if it were started, it would be
        // running behind a hidden view.
        val loop = ScanAnimationView::class.java.getDeclaredField("loop").apply { isAccessible = true }
        assertFalse((loop.get(screen.scanAnim) as ValueAnimator).isStarted)

        pc("done")
        // After the fallback, a new broadcast brings the PC hero back.
        assertEquals(hero(R.string.hero_pc_done_title, R.string.hero_pc_done_msg), activity.hero())
    }
}
