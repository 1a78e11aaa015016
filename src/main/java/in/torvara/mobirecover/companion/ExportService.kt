package `in`.torvara.mobirecover.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Foreground service that performs the actual export and shows progress in
 * the notification shade.
 *
 * Writes the category files into the app-specific external files dir:
 *   <external>/export/{contacts,calllog,sms,mms,calendar,media-manifest}.json
 */
class ExportService : Service() {

    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called first, before any work is launched, so the service is in the foreground as soon
        // as it starts.
        startForeground(NOTIF_ID, buildNotification("Exporting your data…"))

        // With no extra, nothing counts as granted, so every step that needs a permission is
        // skipped.
        val granted = intent?.getStringArrayListExtra(EXTRA_GRANTED)?.toSet() ?: emptySet()
        // Session this run belongs to (echoed into agent.json).
        val session = intent?.getStringExtra(EXTRA_SESSION)
        // Categories selected for export; defaults to ExportState.wanted.
        val wanted = intent?.getStringArrayListExtra(EXTRA_CATS)?.toSet() ?: ExportState.wanted.toSet()
        // Our own versionName for the agent.json manifest.
        val agentVersion = runCatching {
            // versionName can be null, and the lookup can throw; both cases end up as "?".
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull() ?: "?"

        // The steps run one after another in this coroutine, so report and anyError are only
        // touched from here.
        scope.launch {
            val dir = File(getExternalFilesDir(null), "export").apply {
                mkdirs()
                // Fresh export each run.
                listFiles()?.forEach { it.deleteRecursively() }
            }
            val report = StringBuilder()
            var anyError = false

            /** Rewrite agent.json from the current shared state. */
            fun writeManifest(dir: File, agentVersion: String, session: String?, state: String) =
                AgentManifest.write(dir, agentVersion, session, state, ExportState.ui.value)

            ExportState.start()
            writeManifest(dir, agentVersion, session, "running")

            // Runs one selected step: skips it when the permission is missing,
            // otherwise marks it running, executes the export, marks it done
            // (with count) or failed, and refreshes agent.json.
            fun runStep(
                key: String,
                label: String,
                permission: String?,
                file: String,
                action: (File) -> Int,
            ) {
                // Unselected keys keep their previous state rather than being marked Skipped.
                if (key !in wanted) return // not selected, untouched
                val ok = permission == null || permission in granted
                if (!ok) {
                    ExportState.set(key, ExportState.Status.Skipped)
                    report.appendLine("$label: skipped (not granted)")
                    return
                }
                ExportState.set(key, ExportState.Status.Running)
                // runCatching catches any throwable, so one failing exporter does not stop the
                // later steps.
                runCatching { action(File(dir, file)) }
                    .onSuccess {
                        ExportState.set(key, ExportState.Status.Done, it)
                        report.appendLine("$label: $it")
                    }
                    .onFailure {
                        anyError = true
                        ExportState.set(key, ExportState.Status.Failed)
                        report.appendLine("$label: failed (${it.javaClass.simpleName})")
                    }
                // The manifest is rewritten after every step, so anyone reading agent.json sees
                // progress step by step.
                writeManifest(dir, agentVersion, session, "running")
            }

            runStep("contacts", "contacts", "android.permission.READ_CONTACTS", "contacts.json") { Exporters.exportContacts(contentResolver, it) }
            runStep("calls", "call log", "android.permission.READ_CALL_LOG", "calllog.json") { Exporters.exportCallLog(contentResolver, it) }
            runStep("sms", "sms", "android.permission.READ_SMS", "sms.json") { Exporters.exportSms(contentResolver, it) }
            // MMS shares the READ_SMS permission with SMS; attachment parts go into the mms-parts
            // subdirectory.
            runStep("mms", "mms", "android.permission.READ_SMS", "mms.json") { Exporters.exportMms(contentResolver, it, File(dir, "mms-parts")) }
            runStep("calendar", "calendar", "android.permission.READ_CALENDAR", "calendar.json") { Exporters.exportCalendar(contentResolver, it) }
            // On API 33 and later, READ_MEDIA_IMAGES is checked; on older versions,
            // READ_EXTERNAL_STORAGE.
            val mediaPerm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                "android.permission.READ_MEDIA_IMAGES" else "android.permission.READ_EXTERNAL_STORAGE"
            runStep("media", "media", mediaPerm, "media-manifest.json") { Exporters.exportMediaManifest(contentResolver, it) }

            File(dir, "export-report.txt").writeText(report.toString())
            // "Failed" only when a step failed and nothing at all was produced;
            // otherwise the per-category statuses (and any failures) speak.
            val nothing = ExportState.ui.value.categories.none { it.status == ExportState.Status.Done }
            ExportState.finish(anyError && nothing)
            writeManifest(dir, agentVersion, session,
                if (ExportState.ui.value.phase == ExportState.Phase.Failed) "failed" else "complete")

            stopForegroundCompat()
            stopSelf()
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(text: String): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Export", NotificationManager.IMPORTANCE_LOW))
        }
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL)
        else Notification.Builder(this)
        return builder
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setOngoing(true)
            .build()
    }

    private fun stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also removes the ongoing progress notification.
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    companion object {
        /** Permissions granted; used to skip unavailable exports. */
        const val EXTRA_GRANTED = "granted"
        const val EXTRA_ASK = "ask"
        const val EXTRA_AUTOSTART = "autostart"
        /** Session token of this run, echoed into agent.json. */
        const val EXTRA_SESSION = "session"
        /** Categories selected for export (keys). Default: ExportState.wanted. */
        const val EXTRA_CATS = "cats"
        private const val NOTIF_ID = 1001
        private const val CHANNEL = "export"
    }
}
