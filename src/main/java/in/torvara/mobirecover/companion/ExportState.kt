package `in`.torvara.mobirecover.companion

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Single source of export progress: one immutable [Ui] snapshot, published through a
 * [StateFlow] and updated atomically.
 */
object ExportState {

    const val CONTACTS = "contacts"
    const val CALLS = "calls"
    const val SMS = "sms"
    const val MMS = "mms"
    const val CALENDAR = "calendar"
    const val MEDIA = "media"

    /** Every category key this tool knows, in canonical order. */
    val KEYS = listOf(CONTACTS, CALLS, SMS, MMS, CALENDAR, MEDIA)

    /** What to export when nothing is specified; MEDIA is not part of it. */
    val DEFAULT = listOf(CONTACTS, CALLS, SMS, MMS, CALENDAR)

    /** The current session id; `null` = not yet set. */
    @Volatile var session: String? = null

    /** The active selection, canonical order. */
    @Volatile var wanted: List<String> = DEFAULT
        private set

    /** One category row as the UI shows it. */
    data class Category(val key: String, val status: Status = Status.Pending, val count: Int? = null)

    enum class Status { Pending, Running, Done, Skipped, Failed }
    enum class Phase { Idle, Running, Done, Failed }

    /** Immutable snapshot the UI renders from. */
    data class Ui(
        val phase: Phase = Phase.Idle,
        val categories: List<Category> = wanted.map { Category(it) },
    ) {
        // Only terminal statuses count, so Pending and Running rows are excluded; e.g. 2 Done, 1
        // Skipped, 1 Failed and 1 Running out of 5 gives 4.
        val finished: Int get() = categories.count { it.status in setOf(Status.Done, Status.Skipped, Status.Failed) }
    }

    /**
     * The default Ui reads wanted at construction, so the first snapshot holds idle rows for
     * DEFAULT.
     */
    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui

    /** Parse a comma-separated `cats` spec into known keys in canonical order; null stays null. */
    fun parse(cats: String?): List<String>? {
        if (cats == null) return null
        // Duplicates collapse and unknown keys are dropped, so " SMS,calls,sms,foo" yields [calls,
        // sms], and a spec with no known keys yields an empty list, not null.
        val set = cats.split(',').map { it.trim().lowercase() }.toSet()
        return KEYS.filter { it in set }
    }

    /** Select [keys]; unless an export is running, the UI is reset to idle rows for them. */
    fun want(keys: List<String>) {
        wanted = keys
        // While an export runs, only the selection changes and the running rows stay; the next
        // start() picks up the new keys.
        _ui.update { if (it.phase != Phase.Running) Ui(Phase.Idle, keys.map { Category(it) }) else it }
    }

    /** Begin an export: running phase with a pending row for every wanted key. */
    fun start() { _ui.update { Ui(Phase.Running, wanted.map { Category(it) }) } }

    /**
     * A key with no row is a no-op, and count is always overwritten, so omitting it clears an
     * earlier count to null.
     */
    fun set(key: String, status: Status, count: Int? = null) {
        _ui.update { current ->
            val next = current.categories.map { if (it.key == key) it.copy(status = status, count = count) else it }
            current.copy(categories = next)
        }
    }

    /**
     * Rows are kept as they are; only the phase changes.
     */
    fun finish(failed: Boolean) { _ui.update { it.copy(phase = if (failed) Phase.Failed else Phase.Done) } }
}
