package `in`.torvara.mobirecover.companion

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import `in`.torvara.mobirecover.companion.databinding.ActivityMainBinding
import `in`.torvara.mobirecover.companion.databinding.ItemCategoryBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The one screen. The PC starts it with the launch extras that [ExportService]'s companion names,
 * and reports its own progress through [PcLink]; the screen shows [ExportState] and [PcLink] as
 * they change, asks for the selection's permissions and starts the export.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private val scope = MainScope()

    /** The user tapped Allow, or the PC's `ask` asked at once; Deny no longer closes the screen. */
    private var consented = false
    /** A runtime permission request is open. */
    private var asking = false
    /** The PC's `autostart`: export as soon as no permission request is open. */
    private var autostart = false

    // Hands every PC_STATUS broadcast to PcLink while the screen is open.
    private val pcReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = PcLink.update(intent)
    }
    // The PC's state goes stale without a broadcast, so the screen redraws when it does.
    private val staleCheck = Runnable { render() }

    /** Icon, title and the permission that the category's ExportService step needs. */
    private class Kind(val icon: Int, val title: Int, val permission: String)

    private fun kind(key: String) = when (key) {
        ExportState.CONTACTS -> Kind(R.drawable.ic_contacts, R.string.cat_contacts, Manifest.permission.READ_CONTACTS)
        ExportState.CALLS -> Kind(R.drawable.ic_call, R.string.cat_calls, Manifest.permission.READ_CALL_LOG)
        ExportState.SMS -> Kind(R.drawable.ic_sms, R.string.cat_sms, Manifest.permission.READ_SMS)
        ExportState.MMS -> Kind(R.drawable.ic_mms, R.string.cat_mms, Manifest.permission.READ_SMS)
        ExportState.CALENDAR -> Kind(R.drawable.ic_calendar, R.string.cat_calendar, Manifest.permission.READ_CALENDAR)
        // The same switch as ExportService's media step.
        else -> Kind(
            R.drawable.ic_media, R.string.cat_media,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES
            else Manifest.permission.READ_EXTERNAL_STORAGE,
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.exportButton.setOnClickListener {
            when {
                ExportState.ui.value.phase == ExportState.Phase.Running -> Unit
                !consented && missing().isNotEmpty() -> ask()
                else -> export()
            }
        }
        binding.denyButton.setOnClickListener {
            when {
                // Before consent, Deny closes the screen with nothing exported.
                !consented -> finish()
                // Once Android no longer asks, only the app's settings page can grant them.
                canAskAgain(missing()) -> ask()
                else -> startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                )
            }
        }
        // Exported: the PC's `am broadcast` comes from outside the app.
        registerReceiver(pcReceiver, IntentFilter(PcLink.ACTION), RECEIVER_EXPORTED)
        // A screen that Android recreates (on rotation, say) has read its launch: it takes back its
        // answers rather than asking and exporting again.
        val saved = savedInstanceState?.getBooleanArray(STATE)
        if (saved == null) read(intent) else { consented = saved[0]; asking = saved[1]; autostart = saved[2] }
        scope.launch { combine(ExportState.ui, PcLink.ui) { _, _ -> }.collect { render() } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        read(intent)
    }

    // Permissions may have changed on the settings page.
    override fun onResume() {
        super.onResume()
        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBooleanArray(STATE, booleanArrayOf(consented, asking, autostart))
    }

    override fun onDestroy() {
        unregisterReceiver(pcReceiver)
        binding.root.removeCallbacks(staleCheck)
        scope.cancel()
        super.onDestroy()
    }

    /** Takes the PC's launch extras, as `am start` gives them. */
    private fun read(intent: Intent) {
        intent.getStringExtra(ExportService.EXTRA_SESSION)?.let { ExportState.session = it }
        ExportState.parse(intent.getStringExtra(ExportService.EXTRA_CATS))?.let { ExportState.want(it) }
        autostart = autostart || intent.getBooleanExtra(ExportService.EXTRA_AUTOSTART, false)
        if (intent.getBooleanExtra(ExportService.EXTRA_ASK, false)) ask() else proceed()
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** The selection's permissions that are not granted, each once. */
    private fun missing() = ExportState.wanted.map { kind(it).permission }.distinct().filterNot(::granted)

    /** Android asks again only while it would show a rationale for one of [missing]. */
    private fun canAskAgain(missing: List<String>) = missing.any(::shouldShowRequestPermissionRationale)

    private fun ask() {
        consented = true
        val missing = missing()
        if (missing.isEmpty()) return proceed()
        asking = true
        requestPermissions(missing.toTypedArray(), REQUEST_PERMISSIONS)
        render()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        asking = false
        proceed()
    }

    /** Runs a pending autostart once no request is open, then redraws. */
    private fun proceed() {
        if (autostart && !asking) {
            autostart = false
            export()
        }
        render()
    }

    /** Starts ExportService with what is granted; the rows of what isn't end skipped. */
    private fun export() {
        if (ExportState.ui.value.phase == ExportState.Phase.Running) return
        val granted = ExportState.KEYS.map { kind(it).permission }.distinct().filter(::granted)
        startForegroundService(
            Intent(this, ExportService::class.java)
                .putStringArrayListExtra(ExportService.EXTRA_GRANTED, ArrayList(granted))
                .putExtra(ExportService.EXTRA_SESSION, ExportState.session)
                .putStringArrayListExtra(ExportService.EXTRA_CATS, ArrayList(ExportState.wanted)),
        )
    }

    private fun render() {
        val ui = ExportState.ui.value
        val pc = PcLink.ui.value
        val running = ui.phase == ExportState.Phase.Running
        val missing = missing()
        val pcBusy = pc.fresh && (pc.state == PcLink.State.Scanning || pc.state == PcLink.State.Saving)

        binding.categories.removeAllViews()
        ui.categories.forEachIndexed { i, c -> renderRow(c, i == ui.categories.lastIndex) }

        val (title, message) = when {
            asking -> R.string.hero_ask_title to R.string.hero_ask_msg
            running -> R.string.hero_running_title to R.string.hero_running_msg
            pc.fresh -> when (pc.state) {
                PcLink.State.Scanning -> R.string.hero_pc_scan_title to R.string.hero_pc_scan_msg
                PcLink.State.Saving -> R.string.hero_pc_save_title to R.string.hero_pc_save_msg
                PcLink.State.Done -> R.string.hero_pc_done_title to R.string.hero_pc_done_msg
                else -> R.string.hero_pc_ready_title to R.string.hero_pc_ready_msg
            }
            ui.phase == ExportState.Phase.Failed -> R.string.hero_failed_title to R.string.hero_failed_msg
            ui.phase == ExportState.Phase.Done ->
                if (ui.categories.any { it.status == ExportState.Status.Skipped || it.status == ExportState.Status.Failed })
                    R.string.hero_partial_title to R.string.hero_partial_msg
                else R.string.hero_done_title to R.string.hero_done_msg
            missing.isEmpty() -> R.string.hero_idle_title to R.string.hero_idle_msg
            consented -> R.string.hero_missing_title to R.string.hero_missing_msg
            else -> R.string.hero_consent_title to R.string.hero_consent_msg
        }
        binding.heroTitle.setText(title)
        binding.heroMessage.setText(message)

        // While the PC scans or saves, the ring follows its percent; otherwise the export's rows.
        binding.ring.max = if (pcBusy) 100 else ui.categories.size
        binding.ring.progress = if (pcBusy) pc.pct else ui.finished
        binding.ringLabel.text = getString(R.string.status, ui.finished, ui.categories.size)

        binding.exportButton.setText(
            when {
                running -> R.string.btn_running
                ui.phase != ExportState.Phase.Idle -> R.string.btn_again
                !consented && missing.isNotEmpty() -> R.string.btn_allow
                else -> R.string.btn_export
            },
        )
        binding.denyButton.visibility = if (!running && !asking && missing.isNotEmpty()) View.VISIBLE else View.GONE
        binding.denyButton.setText(
            when {
                !consented -> R.string.btn_deny
                canAskAgain(missing) -> R.string.btn_allow_missing
                else -> R.string.btn_open_settings
            },
        )

        binding.scanAnim.visibility = if (pcBusy) View.VISIBLE else View.GONE
        binding.scanAnim.progress = pc.pct
        binding.scanAnim.stage = pc.stage
        binding.scanAnim.saving = pc.state == PcLink.State.Saving

        binding.root.removeCallbacks(staleCheck)
        if (pc.fresh) binding.root.postDelayed(staleCheck, pc.at + PcLink.STALE_MS - System.currentTimeMillis())
    }

    private fun renderRow(c: ExportState.Category, last: Boolean) {
        val kind = kind(c.key)
        val row = ItemCategoryBinding.inflate(layoutInflater, binding.categories, true)
        row.icon.setImageResource(kind.icon)
        row.title.setText(kind.title)
        val allowed = granted(kind.permission)
        row.subtitle.setText(if (allowed) R.string.st_allowed else R.string.st_not_allowed)
        row.subtitle.setTextColor(getColor(if (allowed) R.color.accent else R.color.warn))
        row.state.text = when (c.status) {
            ExportState.Status.Pending -> getString(R.string.st_waiting)
            ExportState.Status.Running -> getString(R.string.st_running)
            ExportState.Status.Done ->
                getString(if (c.key == ExportState.MEDIA) R.string.st_media_done else R.string.st_done, c.count ?: 0)
            ExportState.Status.Skipped -> getString(R.string.st_skipped)
            ExportState.Status.Failed -> getString(R.string.st_failed)
        }
        row.state.setTextColor(
            getColor(
                when (c.status) {
                    ExportState.Status.Done -> R.color.accent
                    ExportState.Status.Skipped -> R.color.warn
                    ExportState.Status.Failed -> R.color.error
                    else -> R.color.text_dim
                },
            ),
        )
        row.spinner.visibility = if (c.status == ExportState.Status.Running) View.VISIBLE else View.GONE
        row.divider.visibility = if (last) View.GONE else View.VISIBLE
    }

    private companion object {
        const val REQUEST_PERMISSIONS = 1
        const val STATE = "state"
    }
}
