package `in`.torvara.mobirecover.companion

import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Live state from the PC, received as a broadcast: whether the PC is linked, with its
 * scan/save progress.
 */
object PcLink {

    enum class State { None, Ready, Scanning, Saving, Done }

    data class Ui(val state: State = State.None, val pct: Int = 0, val stage: String = "", val at: Long = 0L) {
        /** Fresh = the PC has reported within [STALE_MS]; older state is treated as gone. */
        val fresh: Boolean get() = state != State.None && System.currentTimeMillis() - at < STALE_MS
    }

    /**
     * State is never cleared here; it only stops counting as fresh 20 s after the last accepted
     * broadcast.
     */
    const val STALE_MS = 20_000L

    private val flow = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = flow

    /** Broadcast action and extra keys; unknown states are ignored. */
    const val ACTION = "in.torvara.mobirecover.companion.PC_STATUS"
    const val EXTRA_STATE = "pc_state"
    const val EXTRA_PCT = "pc_pct"
    const val EXTRA_STAGE = "pc_stage"

    fun update(intent: Intent?) {
        intent ?: return
        // A missing or unrecognised state drops the whole intent, keeping the previous snapshot
        // and its timestamp.
        val state = when (intent.getStringExtra(EXTRA_STATE)?.lowercase() ?: return) {
            "ready" -> State.Ready
            "scanning" -> State.Scanning
            "saving" -> State.Saving
            "done" -> State.Done
            else -> return
        }
        // The percent may arrive as a string or an int; a non-numeric string falls back to the int
        // extra, then to 0, and 150 is clamped to 100.
        val pct = intent.getStringExtra(EXTRA_PCT)?.toIntOrNull()
            ?: intent.getIntExtra(EXTRA_PCT, 0)
        flow.value = Ui(
            state = state,
            pct = pct.coerceIn(0, 100),
            stage = (intent.getStringExtra(EXTRA_STAGE) ?: "").take(80),
            at = System.currentTimeMillis(),
        )
    }
}
