package `in`.torvara.mobirecover.companion

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow

/** Robolectric keeps the app's objects from test to test: back to a new process's state. */
fun resetState() {
    ExportState.finish(false)
    ExportState.want(ExportState.DEFAULT)
    ExportState.session = null
    @Suppress("UNCHECKED_CAST")
    (PcLink::class.java.getDeclaredField("flow").apply { isAccessible = true }.get(null) as MutableStateFlow<PcLink.Ui>)
        .value = PcLink.Ui()
}

/** The device stand-in's data for the tests. */
val phone: File get() = File(ExportState::class.java.getResource("/phone/phone.json")!!.toURI())
