// The README's start: Robolectric is the phone here. This does the host's part and no more: it
// launches MainActivity as the PC's `am start` would, answers Android's permission requests, taps
// the buttons, runs the service that the app starts, sends the PC's `am broadcast`s, and prints
// what the screen shows. The phone's data comes from the device stand-in in stubs/.
package `in`.torvara.mobirecover.companion

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import `in`.torvara.mobirecover.companion.databinding.ActivityMainBinding
import `in`.torvara.mobirecover.companion.databinding.ItemCategoryBinding
import `in`.torvara.mobirecover.companion.device.DeviceProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class Start {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        DeviceProvider.install(File(System.getProperty("device") ?: "stubs/device/sample.json"))
        val deny = (System.getProperty("deny") ?: "").split(',').filter { it.isNotBlank() }
            .map { "android.permission.${it.trim()}" }
        val shot = File(System.getProperty("shot") ?: "target/screen.png")
        val exportShot = File(shot.parentFile, "export-" + shot.name)
        listOf(exportShot, shot).forEach { it.delete() }
        val launch = Intent(app, MainActivity::class.java)
        System.getProperty("session")?.let { launch.putExtra(ExportService.EXTRA_SESSION, it) }
        System.getProperty("cats")?.let { launch.putExtra(ExportService.EXTRA_CATS, it) }
        launch.putExtra(ExportService.EXTRA_ASK, System.getProperty("ask") == "true")
        launch.putExtra(ExportService.EXTRA_AUTOSTART, System.getProperty("autostart") == "true")

        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        Host.settle(activity, deny)
        show(activity, "launch")
        for (tap in (System.getProperty("tap") ?: "").split(',').filter { it.isNotBlank() }) {
            if (activity.isFinishing) break
            val screen = Host.screen(activity)
            (if (tap.trim() == "deny") screen.denyButton else screen.exportButton).performClick()
            Host.settle(activity, deny)
            show(activity, "tap $tap")
        }
        // A closed screen ends as on Android, which also drops its PC receiver.
        if (activity.isFinishing) controller.pause().stop().destroy() else Host.picture(activity, exportShot)

        for (status in (System.getProperty("pc") ?: "").split(';').filter { it.isNotBlank() }) {
            val (state, pct, stage) = (status.split(':', limit = 3) + listOf("", "")).take(3)
            app.sendBroadcast(
                Intent(PcLink.ACTION).putExtra(PcLink.EXTRA_STATE, state)
                    .putExtra(PcLink.EXTRA_PCT, pct).putExtra(PcLink.EXTRA_STAGE, stage),
            )
            Host.settle(activity, deny)
            show(activity, "PC $status")
        }
        if (!activity.isFinishing) Host.picture(activity, shot)

        // Robolectric's files are gone when the run ends: the export is copied beside the pictures.
        val dir = File(shot.absoluteFile.parentFile, "export")
        dir.deleteRecursively()
        File(app.getExternalFilesDir(null), "export").takeIf { it.exists() }?.copyRecursively(dir)
        println("== export folder $dir ==")
        dir.walkTopDown().filter { it.isFile }.forEach { println("${it.relativeTo(dir)} (${it.length()} bytes)") }
        for (name in listOf(AgentManifest.FILE, "export-report.txt")) {
            println("== $name ==")
            println(File(dir, name).takeIf { it.exists() }?.readText() ?: "(none)")
        }
        println("== pictures: " + listOf(exportShot, shot).filter { it.exists() }.joinToString().ifEmpty { "(none)" } + " ==")
    }

    /** Prints what the screen shows. */
    private fun show(activity: Activity, step: String) {
        println("== $step ==")
        if (activity.isFinishing) return println("the screen has closed")
        val s = Host.screen(activity)
        fun shown(v: View) = if (v.visibility == View.VISIBLE) "shown" else "hidden"
        println("hero: ${s.heroTitle.text} | ${s.heroMessage.text}")
        println("ring: ${s.ringLabel.text} (${s.ring.progress}/${s.ring.max})")
        for (i in 0 until s.categories.childCount) {
            val row = ItemCategoryBinding.bind(s.categories.getChildAt(i))
            println("row: ${row.title.text} | ${row.subtitle.text} | ${row.state.text}")
        }
        println("export button: ${s.exportButton.text} (${shown(s.exportButton)}); deny button: ${s.denyButton.text} (${shown(s.denyButton)})")
        println("scan animation: ${shown(s.scanAnim)}, ${s.scanAnim.progress}% '${s.scanAnim.stage}' saving=${s.scanAnim.saving}")
    }
}

/** What Android does around the app under Robolectric: permission answers, services, pictures. */
object Host {

    /**
     * Answers an open permission request (granted, except [deny]), runs each service the app has
     * started until it stops, and lets the main thread catch up.
     */
    fun settle(activity: Activity, deny: List<String>) {
        val app = activity.application
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !in answered) {
            answered += request
            val results = request.requestedPermissions.map {
                if (it in deny) {
                    // As Android does: a rationale after the first denial, and no more asking after the second.
                    shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, denied.add(activity to it))
                    PackageManager.PERMISSION_DENIED
                } else PackageManager.PERMISSION_GRANTED.also { _ -> shadowOf(app).grantPermissions(it) }
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results.toIntArray())
        }
        runServices(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val answered = HashSet<Any>()
    private val denied = HashSet<Pair<Activity, String>>()

    /** The open screen's views. */
    fun screen(activity: Activity): ActivityMainBinding =
        ActivityMainBinding.bind(activity.findViewById<View>(R.id.page)!!.parent as View)

    /** Runs each ExportService start that the app asked for, as Android would, to its end; the last one. */
    fun runServices(app: Application): ExportService? {
        var service: ExportService? = null
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return service
            service = Robolectric.buildService(ExportService::class.java, intent).create().startCommand(0, 1).get()
            // Counted, not timed: where the app's package is instrumented, its clock is Robolectric's,
            // which stands still here.
            var waits = 3_000
            while (!shadowOf(service).isStoppedBySelf && waits-- > 0) Thread.sleep(10)
        }
    }

    /** Draws the window into a PNG (Robolectric's native graphics). */
    fun picture(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
